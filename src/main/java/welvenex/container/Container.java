package welvenex.container;

import welvenex.container.spec.Spec;
import welvenex.naming.Name;
import welvenex.sources.ContainerSource;

import java.util.Map;
import java.util.Optional;

/**
 * Specification of a container. After creating a specification, the implementation
 * can be used for starting the corresponding container and manipulation.
 */
public interface Container {

    /**
     * Variable replaced with the IP address or hostname of a {@link ContainerPort} when the {@link
     * #format(String, int)} method is called
     */
    String HOSTNAME = "%HOST%";

    /**
     * Variable replaced with the internal port number of a {@link ContainerPort} when the {@link
     * #format(String, int)} method is called
     */
    String INTERNAL_PORT = "%IPORT%";

    /**
     * Variable replaced with the external port number of a {@link ContainerPort} when the {@link
     * #format(String, int)} method is called
     */
    String EXTERNAL_PORT = "%EPORT%";

    /**
     * ID used to communicate with the Docker daemon.
     * @return Container ID
     */
    String getId();

    /**
     * Name of the container.
     * @return Container name
     */
    Name getName();

    /**
     * Container configuration properties
     * @return Container configuration properties
     */
    Map<String, String> getProperties();

    /**
     * Find a specific port mapping
     * @param internalPort Internal port the container listens on
     * @return The {@link ContainerPort}. An empty {@link Optional} is returned if the port is not exposed.
     */
    Optional<ContainerPort> getPortMapping(int internalPort);

    /**
     * Format a string, substituting the variables
     * <ul>
     *     <li>{@link #HOSTNAME} - The hostname or IP address an exposed port is bound to</li>
     *     <li>{@link #INTERNAL_PORT} - The internal port that an exposed port is bound to</li>
     *     <li>{@link #EXTERNAL_PORT} - The external port that an exposed port is bound to</li>
     * </ul>
     * @param toFormat String to format for the container
     * @param internalPort Internal port referenced in the string
     * @return The formatted string
     * @throws IllegalStateException If any of the variables could not be resolved
     */
    String format(String toFormat, int internalPort);

    /**
     * True if any log entry contains the text. The container must have been started so its ID is
     * known; AbstractContainer searches stdout only.
     */
    boolean hasLogEntry(String logEntry);

    /**
     * Start the container
     */
    void start(Name bridgeNetworkName, ActionRunner actionRunner);

    /**
     * Stop the container
     */
    void stop(Name bridgeNetworkName);

    /**
     * Access the container image source for this container, containing details of the container
     * image used.
     * @return Container image source
     */
    ContainerSource getImageSource();

    /**
     * Access this container's specification
     * @return Specification
     */
    Spec getSpec();

    /**
     * Register that this container listens on a specific port. Once the container is started, the mapping of this
     * to the external port (provided by the Docker daemon at runtime) is stored.
     * @param port The internal port
     */
    void addExposedPort(ContainerPort port);
}
