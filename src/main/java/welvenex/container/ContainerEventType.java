package welvenex.container;

/**
 * Container event types.
 */
public enum ContainerEventType {
    /**
     * Before starting the container, after creation and file copying
     */
    BEFORE_START,
    /**
     * After starting the container
     */
    AFTER_START,
    /**
     * Before stopping the container
     */
    BEFORE_STOP,
    /**
     * After stopping the container
     */
    AFTER_STOP
}
