package welvenex.container;

import java.util.Map;

/**
 * Construct made up from a set of {@link Container}s that can be bound (by name). Only one container per
 * binding is currently supported.
 */
public interface BindableCluster extends Cluster {

    /**
     * Keys are binding names, as used by InjectContainer; each key maps to one container.
     */
    Map<String, Container> getContainerBindings();

}
