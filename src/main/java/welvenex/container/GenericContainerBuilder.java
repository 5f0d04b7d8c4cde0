package welvenex.container;

import welvenex.container.spec.SpecBuilder;
import welvenex.sources.ContainerSource;

/**
 * Builder for containers
 */
public final class GenericContainerBuilder extends AbstractContainerBuilder<GenericContainer, GenericContainerBuilder> {

    protected GenericContainerBuilder(final ContainerSource source, final SpecBuilder specBuilder) {
        super(source, specBuilder);
    }

    /**
     * Create a new container builder for a given source.
     *
     * @param source Container source
     * @return A new {@link GenericContainerBuilder} instance
     */
    public static GenericContainerBuilder forSource(final ContainerSource source) {
        // Each builder gets its own new SpecBuilder.
        return new GenericContainerBuilder(source, SpecBuilder.create());
    }

    @Override
    protected GenericContainerBuilder instance() {
        return this;
    }

    /**
     * Build the container
     *
     * @return Container
     */
    @Override
    public GenericContainer build() {
        // The spec is built anew on each call. The copy set and handler map are shared, so
        // containers built from one builder also see later changes to them.
        return new GenericContainer(
            getName(),
            getSource(),
            getSpecBuilder().build(),
            getToCopy(),
            getEventHandlers());
    }

}
