/*
 * Supplies an existing image by name, pulling it through the injected DockerFacade during
 * initialise. Unlike a built image, its name is known from construction, and tearDown leaves the
 * pulled image in place.
 */
package welvenex.sources;

import welvenex.docker.DockerFacade;

import java.lang.invoke.MethodHandles;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NamedContainerSource implements ContainerSource {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private DockerFacade docker;
    private final String imageName;

    private NamedContainerSource(String imageName) {
        this.imageName = imageName;
    }

    public static NamedContainerSource named(String imageName) {
        return new NamedContainerSource(imageName);
    }

    @Inject
    protected void injectDocker(DockerFacade docker) {
        this.docker = docker;
    }

    @Override
    public void initialise() {
        LOG.info("Pulling container image: [{}]", imageName);
        // Requires docker to be injected first; the pull completes before the second log line is
        // written.
        docker.images().pullImage(imageName).execute();
        LOG.info("Pulled container image: [{}]", imageName);
    }

    @Override
    public String getImageName() {
        // Returns the constructor argument directly, so it is available even before initialise.
        return imageName;
    }

    @Override
    public void tearDown() {
        // Only logs; no image is removed.
        LOG.debug("Teardown: [{}]", imageName);

    }
}
