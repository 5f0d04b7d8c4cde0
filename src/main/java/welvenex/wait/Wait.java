/*
 * One readiness check against a running container, reporting its outcome.
 */
package welvenex.wait;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

@FunctionalInterface
public interface Wait {
    WaitResult wait(DockerFacade dockerClient, Container container);
}
