/*
 * Operations to pull an image, build one from a directory under a tag, and remove one, each
 * returned as a Hystrix executable.
 */
package welvenex.docker;

import com.netflix.hystrix.HystrixExecutable;

import java.io.File;

public interface ImageFacade {
    HystrixExecutable<Void> pullImage(String imageName);

    HystrixExecutable<String> buildImage(String tag, File dir);

    HystrixExecutable<Void> removeImage(String imageId);
}
