/*
 * Container operations on a Docker host. Each one returns a Hystrix executable instead of running
 * at once, so the caller decides when and how to execute it. createContainer takes an image, a
 * bridge network name and CreateParams and yields a String; every other call is keyed by a
 * container id string.
 */
package welvenex.docker;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.netflix.hystrix.HystrixExecutable;

import welvenex.naming.Name;

import java.util.Optional;
import java.util.stream.Stream;

public interface ContainerFacade {
    HystrixExecutable<String> createContainer(String image, Name bridgeNetwork, CreateParams params);

    HystrixExecutable<Void> startContainer(String containerId);

    HystrixExecutable<Void> stopContainer(String containerId);

    HystrixExecutable<InspectContainerResponse> inspectContainer(String containerId);

    HystrixExecutable<Stream<LogEntry>> readLogs(String containerId, LogParams params);

    HystrixExecutable<Void> copyFile(String containerId, String fileName, String directory, Optional<String> targetFileName);
}
