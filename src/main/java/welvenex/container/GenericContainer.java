/*
 * A concrete container type that fixes AbstractContainer's self-type to itself, so the base class
 * can pass the real object to handlers typed Consumer<? super GenericContainer>. All behaviour
 * comes from AbstractContainer, and the constructor and create pass their arguments through
 * unchanged.
 */
package welvenex.container;

import welvenex.container.spec.CopyFileSpec;
import welvenex.container.spec.Spec;
import welvenex.naming.Name;
import welvenex.sources.ContainerSource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Implementation of a Docker container
 */
public final class GenericContainer extends AbstractContainer<GenericContainer> {

    protected GenericContainer(final Name name, final ContainerSource source, final Spec spec, final Set<CopyFileSpec> toCopy, final Map<ContainerEventType, List<Consumer<? super GenericContainer>>> eventHandlers) {
        super(name, source, spec, toCopy, eventHandlers);
    }

    public static GenericContainer create(final Name name,
                                          final ContainerSource source,
                                          final Spec spec,
                                          final Set<CopyFileSpec> toCopy,
                                          final Map<ContainerEventType, List<Consumer<? super GenericContainer>>> eventHandlers) {
        return new GenericContainer(name, source, spec, toCopy, eventHandlers);
    }

    @Override
    protected GenericContainer instance() {
        // Returning this lets the base class's event firing give each registered handler the
        // container itself, with no cast.
        return this;
    }
}
