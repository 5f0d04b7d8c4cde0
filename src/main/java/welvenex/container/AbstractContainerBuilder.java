package welvenex.container;

import welvenex.container.spec.CopyFileSpec;
import welvenex.container.spec.PortMappingSpec;
import welvenex.container.spec.SpecBuilder;
import welvenex.naming.Name;
import welvenex.naming.Names;
import welvenex.sources.ContainerSource;
import welvenex.wait.Wait;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Builder for a container
 *
 * @param <T> Container class type
 * @param <U> Builder type
 */
public abstract class AbstractContainerBuilder<T extends Container, U extends AbstractContainerBuilder<T, U>> {
    private final ContainerSource source;
    private final SpecBuilder specBuilder;
    private final Set<CopyFileSpec> toCopy;
    /**
     * Passed by reference to built containers, so handlers added after build() still reach them.
     */
    private final Map<ContainerEventType, List<Consumer<? super T>>> eventHandlers;

    private Name name;

    protected AbstractContainerBuilder(final ContainerSource source, final SpecBuilder specBuilder) {
        // A generated default name is set at construction; named() replaces it.
        name = Names.christen("con");
        this.source = source;
        this.specBuilder = specBuilder;
        this.toCopy = new HashSet<>();
        eventHandlers = new EnumMap<>(ContainerEventType.class);

        // Every event type starts with an empty list, so the add* methods can call get() without a
        // null check.
        Stream.of(ContainerEventType.values()).forEach(type ->
            eventHandlers.put(type, new LinkedList<>()));
    }

    /**
     * Subclasses return this typed as U, so chained calls keep the concrete builder type.
     */
    protected abstract U instance();

    protected final SpecBuilder getSpecBuilder() {
        return specBuilder;
    }

    protected final Name getName() {
        return name;
    }

    protected final ContainerSource getSource() {
        return source;
    }

    protected final Set<CopyFileSpec> getToCopy() {
        return toCopy;
    }

    protected final Map<ContainerEventType, List<Consumer<? super T>>> getEventHandlers() {
        return eventHandlers;
    }

    /**
     * Define the container name. (Default: A system generated name)
     *
     * @param name Container name
     * @return The current builder instance (fluent interface)
     */
    public final U named(final Name name) {
        this.name = name;
        return instance();
    }

    /**
     * Stored in the spec builder and applies when build() is called.
     */
    public final U waitFor(final Wait wait) {
        specBuilder.waitFor(wait);
        return instance();
    }

    /**
     * Add a command to the container spec
     *
     * @param command Command
     * @return The current builder instance (fluent interface)
     */
    public final U command(final String... command) {
        specBuilder.command(command);
        return instance();
    }


    /**
     * Add a port mapping from the container to the host.
     *
     * @param port Port mapping specification (External, internal)
     * @return The current builder instance (fluent interface)
     */
    public final U port(final PortMappingSpec port) {
        specBuilder.port(port);
        return instance();
    }

    /**
     * Add a volume bind from the host to the container
     *
     * @param localPath     Path on the host
     * @param containerPath Path inside the container
     * @return The current builder instance (fluent interface)
     */
    public final U volume(final String localPath, final String containerPath) {
        specBuilder.volume(localPath, containerPath);
        return instance();
    }

    /**
     * Copies a file or directory from the host to the container. This is performed after initialisation
     * and before startup.
     *
     * @param hostPath Path of the file or directory on the host
     * @param containerDirectory Directory inside the container to copy the file to
     * @return Build instance
     */
    public final U copy(final String hostPath, final String containerDirectory) {
        // Held in a HashSet, so files are copied in no fixed order.
        toCopy.add(CopyFileSpec.make(hostPath, containerDirectory, Optional.empty()));
        return instance();
    }

    /**
     * Copies a file from the host to the container. This is performed after initialisation and before
     * startup.
     *
     * @param hostPath Path of the file on the host
     * @param containerDirectory Directory inside the container to copy the file to
     * @param containerFileName  Filename of the file once it's been copied into the container
     * @return Build instance
     */
    public final U copy(final String hostPath, final String containerDirectory, final String containerFileName) {
        // Optional.of throws NullPointerException when containerFileName is null.
        toCopy.add(CopyFileSpec.make(hostPath, containerDirectory, Optional.of(containerFileName)));
        return instance();
    }

    /**
     * Add a property to the container spec
     *
     * @param key   Property key
     * @param value Property value
     * @return The current builder instance (fluent interface)
     */
    public final U property(final String key, final String value) {
        specBuilder.property(key, value);
        return instance();
    }

    /**
     * Add an environment variable to the container spec
     *
     * @param name  Environment variable name
     * @param value Environment variable value
     * @return The current builder instance (fluent interface)
     */
    public final U env(final String name, final Supplier<String> value) {
        specBuilder.env(name, value);
        return instance();
    }

    /**
     * Add a pre-start handler
     *
     * @param eventHandler Event handler
     * @return The current builder instance (fluent interface)
     */
    public final U addBeforeStart(final Consumer<? super T> eventHandler) {
        // Handlers of one type run in the order they were added.
        eventHandlers.get(ContainerEventType.BEFORE_START).add(eventHandler);
        return instance();
    }

    /**
     * Add a post-start handler
     *
     * @param eventHandler Event handler
     * @return The current builder instance (fluent interface)
     */
    public final U addAfterStart(final Consumer<? super T> eventHandler) {
        eventHandlers.get(ContainerEventType.AFTER_START).add(eventHandler);
        return instance();
    }

    /**
     * Add a pre-stop handler
     *
     * @param eventHandler Event handler
     * @return The current builder instance (fluent interface)
     */
    public final U addBeforeStop(final Consumer<? super T> eventHandler) {
        eventHandlers.get(ContainerEventType.BEFORE_STOP).add(eventHandler);
        return instance();
    }

    /**
     * Add a post-stop handler
     * @param eventHandler Event handler
     * @return The current builder instance (fluent interface)
     */
    public final U addAfterStop(final Consumer<? super T> eventHandler) {
        eventHandlers.get(ContainerEventType.AFTER_STOP).add(eventHandler);
        return instance();
    }

    /**
     * Build the {@link Container} instance
     *
     * @return The container
     */
    public abstract T build();

}
