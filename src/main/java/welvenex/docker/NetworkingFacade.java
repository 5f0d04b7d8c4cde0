/*
 * Network lifecycle calls returned as Hystrix executables. createNetwork yields a String, while
 * connect, disconnect and remove take a network id string, plus a container id for connect and
 * disconnect.
 */
package welvenex.docker;

import com.netflix.hystrix.HystrixExecutable;

public interface NetworkingFacade {
    HystrixExecutable<String> createNetwork(String name);

    HystrixExecutable<Void> connectNetwork(String networkId, String containerId);

    HystrixExecutable<Void> disconnectNetwork(String networkId, String containerId);

    HystrixExecutable<Void> removeNetwork(String networkId);

}
