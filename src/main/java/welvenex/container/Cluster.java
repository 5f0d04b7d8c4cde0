package welvenex.container;

import java.util.List;

/**
 * Construct made up from a set of {@link Container}s. A {@link Cluster} can be passed to specifications to
 * abstract from container ordering in the specification implementation.
 */
public interface Cluster {

    /**
     * Containers in this cluster
     * @return List of containers
     */
    List<Container> getContainers();

}
