package welvenex.container;

import welvenex.container.spec.CopyFileSpec;
import welvenex.container.spec.Spec;
import welvenex.docker.CreateParams;
import welvenex.docker.DockerFacade;
import welvenex.docker.LogEntry;
import welvenex.docker.LogParams;
import welvenex.naming.Name;
import welvenex.network.Network;
import welvenex.sources.ContainerSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for container implementations
 *
 * @param <T> Type of the container
 */
public abstract class AbstractContainer<T extends Container> implements Container {

    private final Name name;
    private final Logger log;
    private final ContainerSource source;
    private final Spec spec;
    private final Set<CopyFileSpec> toCopy;
    private final Map<Integer, ContainerPort> ports;
    private final Set<Network> networks;
    /**
     * Held by reference, not copied. getEvents may add an empty list for an event type that is
     * missing.
     */
    private final Map<ContainerEventType, List<Consumer<? super T>>> eventHandlers;

    /**
     * Null until start() has created the container. stop() relies on this to skip containers that
     * were never created.
     */
    private String id;
    /**
     * Must be injected before start, stop or hasLogEntry is called.
     */
    private DockerFacade docker;

    /**
     * Create a new {@link AbstractContainer}
     *
     * @param name          Container name
     * @param source        Container image source
     * @param spec          Container spec
     * @param toCopy        Files to copy to the container after initialisation and before startup
     * @param eventHandlers Event handlers
     */
    protected AbstractContainer(final Name name,
                                final ContainerSource source,
                                final Spec spec,
                                final Set<CopyFileSpec> toCopy,
                                final Map<ContainerEventType, List<Consumer<? super T>>> eventHandlers) {
        this.name = name;
        this.source = source;
        this.spec = spec;
        this.toCopy = toCopy;
        networks = new HashSet<>();
        ports = new HashMap<>();
        this.eventHandlers = eventHandlers;
        // Each container gets its own logger, named "docker::[" plus the container name plus "]".
        log = LoggerFactory.getLogger("docker::[" + name.toString() + "]");
    }

    protected abstract T instance();

    @Inject
    protected void setDocker(final DockerFacade docker) {
        this.docker = docker;
    }

    @Override
    public Name getName() {
        return name;
    }

    /**
     * ID used to communicate with the Docker daemon.
     *
     * @return Container ID
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Access the container image source, containing details of the container image used.
     *
     * @return Container image source
     */
    @Override
    public ContainerSource getImageSource() {
        return source;
    }

    /**
     * Access the container spec.
     *
     * @return Container spec
     */
    @Override
    public Spec getSpec() {
        return spec;
    }

    /**
     * Container configuration properties
     *
     * @return Container configuration properties
     */
    @Override
    public Map<String, String> getProperties() {
        return spec.getProperties();
    }

    /**
     * Format a string, substituting the variables
     * <ul>
     * <li>{@link Container#HOSTNAME} - The hostname or IP address an exposed port is bound to</li>
     * <li>{@link Container#INTERNAL_PORT} - The internal port that an exposed port is bound to</li>
     * <li>{@link Container#EXTERNAL_PORT} - The external port that an exposed port is bound to</li>
     * </ul>
     *
     * @param toFormat     String to format for the container
     * @param internalPort Internal port referenced in the string
     * @return The formatted string
     * @throws IllegalStateException If any of the variables could not be resolved
     */
    @Override
    public String format(final String toFormat, final int internalPort) {
        final Optional<ContainerPort> port = getPortMapping(internalPort);
        if (!port.isPresent()) {
            throw new IllegalStateException("Unknown port: " + internalPort);
        }

        return toFormat
            .replace(HOSTNAME, port.get().getIp().replace("0.0.0.0", "127.0.0.1"))
            .replace(EXTERNAL_PORT, String.valueOf(port.get().getExternalPort()))
            .replace(INTERNAL_PORT, String.valueOf(port.get().getInternalPort()));
    }

    /**
     * Replace the current collection of container ports with the given ones.
     *
     * @param ports Container ports
     */
    public void addPorts(final Map<Integer, ContainerPort> ports) {
        // Replaces all mappings, including any added earlier through addExposedPort.
        this.ports.clear();
        this.ports.putAll(ports);
    }

    /**
     * Find a specific port mapping
     *
     * @param internalPort Internal port the container listens on
     * @return The {@link ContainerPort}. An empty {@link Optional} is returned if the port is not exposed.
     */
    @Override
    public Optional<ContainerPort> getPortMapping(final int internalPort) {
        return Optional.ofNullable(ports.get(internalPort));
    }

    /**
     * Start the container
     */
    @Override
    public void start(final Name bridgeNetworkName, final ActionRunner actionRunner) {
        log.info("Initialising");
        // The id is set before copying and starting, so if a later step fails, stop() still
        // disconnects and stops the created container.
        id = initialiseContainer(bridgeNetworkName);
        log.info("Initialised: [{}]", id);

        if (!toCopy.isEmpty()) {
            log.info("Copying files");
            // Files go into the created but not yet started container, so BEFORE_START handlers
            // already see them.
            copyFiles(id, getName().toString(), spec);
            log.info("Copied files");
        }

        log.info("Starting");
        fireEvents(ContainerEventType.BEFORE_START);
        docker.containers().startContainer(id).execute();

        log.info("Connecting networks");
        // The bridge network is attached at creation; extra networks are connected only after
        // start.
        networks.forEach(network -> docker.networks().connectNetwork(network.getName().toString(), getName().toString()).execute());

        fireEvents(ContainerEventType.AFTER_START);

        log.info("Post-start actions");
        // Post-start actions run after the AFTER_START handlers.
        actionRunner.runActions(this, spec);

        log.info("Started");
    }

    private String initialiseContainer(final Name bridgeNetworkName) {
        // The source is initialised before its image name is read.
        getImageSource().initialise();
        final String imageId = getImageSource().getImageName();

        final CreateParams params = CreateParams.create(getName().toString())
            .withStdErr()
            .withStdOut();

        spec.getVolumes().forEach(v ->
            params.addBind(v.getLocalPath().toString(), v.getContainerPath().toString()));

        spec.getPorts().forEach(p ->
            params.addPortBinding(p.getInternalPort(), p.getExternalPort()));

        spec.getEnvs().forEach(e ->
            params.withEnvVariable(e.getName(), e.getValue()));

        if (spec.getCommand().isPresent()) {
            params.withCommand(spec.getCommand().get());
        }

        return docker.containers().createContainer(imageId, bridgeNetworkName, params).execute();
    }

    private void copyFiles(final String id, final String name, final Spec spec) {
        toCopy.forEach(file -> {
            log.info("Copying : [{}] -> [{}]:[{}]",
                file.getHostPath(), file.getContainerDirectory(), file.getContainerFileName().orElse(""));
            docker.containers()
                .copyFile(id, file.getHostPath(), file.getContainerDirectory(), file.getContainerFileName())
                .execute();
        });
    }

    @Override
    public void stop(final Name bridgeNetworkName) {
        // A no-op for a container that was never created.
        if (id == null) {
            return;
        }

        log.info("Stopping");
        // Logs are dumped before the BEFORE_STOP handlers run and before the container stops.
        outputLog();
        fireEvents(ContainerEventType.BEFORE_STOP);

        log.info("Disconnecting networks");
        // The bridge network is disconnected first, then the extra networks, then the container is
        // stopped.
        docker.networks().disconnectNetwork(bridgeNetworkName.toString(), getName().toString()).execute();
        networks.forEach(network -> docker.networks().disconnectNetwork(network.getName().toString(), getName().toString()).execute());

        docker.containers().stopContainer(id).execute();

        fireEvents(ContainerEventType.AFTER_STOP);
        // The source is torn down last, after the AFTER_STOP handlers.
        source.tearDown();
        log.info("Stopped");
    }

    private void outputLog() {
        final LogParams params = LogParams.create().withStdErr().withStdOut().withTimestamps();

        // All entries go into one info message, in log order, between banner lines.
        final StringBuffer output = new StringBuffer("\n===== Logs: ==========================\n");
        docker.containers().readLogs(id, params).execute()
            .map(LogEntry::getMessage)
            .forEachOrdered(message -> {
                output.append(message);
                output.append("\n");
            });
        output.append("======================================");

        log.info(output.toString());
    }

    @Override
    public boolean hasLogEntry(final String logEntry) {
        // Only stdout is searched, and a substring of any entry is enough. This needs the id, so
        // the container must have been started.
        return docker.containers().readLogs(id, LogParams.create().withStdOut()).execute().anyMatch(le -> le.getMessage().contains(logEntry));
    }

    /**
     * Register that this container listens on a specific port. Once the container is started, the mapping of this
     * to the external port (provided by the Docker daemon at runtime) is stored.
     *
     * @param port The internal port
     */
    @Override
    public void addExposedPort(final ContainerPort port) {
        // Keyed by internal port; a second port with the same internal number replaces the first.
        ports.put(port.getInternalPort(), port);
    }

    private void fireEvents(final ContainerEventType eventType) {
        getEvents(eventType).forEach(handler -> {
            log.debug("Event: [{}]: [{}]", eventType, handler.getClass().getName());
            // Handlers run in registration order and receive the concrete subtype. An exception
            // stops the remaining handlers and the rest of start or stop.
            handler.accept(instance());
        });
    }

    private Stream<Consumer<? super T>> getEvents(final ContainerEventType eventType) {
        return eventHandlers.computeIfAbsent(eventType, key -> new LinkedList<>()).stream();
    }

}
