package welvenex.container;

import welvenex.container.spec.Spec;

/**
 * Interface for running actions
 */
public interface ActionRunner {

    /**
     * start() calls this after the container is running, its networks are connected and
     * AFTER_START handlers have run.
     */
    void runActions(Container container, Spec spec);

}
