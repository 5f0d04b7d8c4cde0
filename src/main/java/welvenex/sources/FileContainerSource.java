/*
 * Supplies an image built from a local directory holding a Docker build context, through an
 * injected DockerFacade. initialise must run before getImageName, which rejects an unset name, and
 * tearDown removes the built image.
 */
package welvenex.sources;

import com.google.common.base.Strings;

import welvenex.docker.DockerFacade;
import welvenex.naming.Names;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileContainerSource implements ContainerSource {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Set by injection after construction; initialise and tearDown dereference it, so injection
     * has to happen before either is called.
     */
    private DockerFacade docker;
    private final Path dockerFileDirectory;
    private String imageName;

    private FileContainerSource(Path dockerFileDirectory) {
        this.dockerFileDirectory = dockerFileDirectory;
    }

    public static FileContainerSource buildFrom(Path dockerFileDirectory) {
        return new FileContainerSource(dockerFileDirectory);
    }

    @Inject
    protected void injectDocker(DockerFacade docker) {
        this.docker = docker;
    }

    @Override
    public void initialise() {
        LOG.debug("Building container from directory: [{}]", dockerFileDirectory.toString());
        File baseDir = dockerFileDirectory.toFile();
        // Tags the build with a fresh random name; the stored image name is whatever buildImage
        // returns, not the tag passed in.
        imageName = docker.images().buildImage(Names.christen().toString(), baseDir).execute();
    }

    @Override
    public String getImageName() {
        // emptyToNull maps both null and "" to null, so a missing or empty name throws
        // NullPointerException with this message.
        Objects.requireNonNull(Strings.emptyToNull(imageName), "ImageName not set - call initialise() first!");
        return imageName;
    }

    @Override
    public void tearDown() {
        LOG.info("Removing image: [{}]", imageName);
        // With no prior initialise, imageName is still null when passed here.
        docker.images().removeImage(imageName).execute();
        LOG.info("Removed image: [{}]", imageName);
    }
}
