/*
 * Collects containers in insertion order and returns a new immutable copy on each read, so later
 * additions never change a list already handed out.
 */
package welvenex.container;

import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

public final class SimpleCluster implements Cluster {
    private final List<Container> containers = new LinkedList<>();

    @Override
    public List<Container> getContainers() {
        // ImmutableList.copyOf rejects null elements, so a null passed to addContainer makes this
        // call throw.
        return ImmutableList.copyOf(containers);
    }

    public void addContainer(final Container container) {
        containers.add(container);
    }
}
