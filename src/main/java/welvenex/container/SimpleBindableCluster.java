/*
 * Maps binding names to containers in a HashMap. Adding an existing binding replaces the earlier
 * container. The getters return Guava immutable copies, so later additions don't appear in them,
 * and the list order follows HashMap iteration, not insertion.
 */
package welvenex.container;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SimpleBindableCluster implements BindableCluster {

    private final Map<String, Container> containers;

    public SimpleBindableCluster() {
        containers = new HashMap<>();
    }

    @Override
    public List<Container> getContainers() {
        return ImmutableList.copyOf(containers.values());
    }

    @Override
    public Map<String, Container> getContainerBindings() {
        return ImmutableMap.copyOf(containers);
    }

    public void addContainer(final String binding, final Container container) {
        containers.put(binding, container);
    }
}
