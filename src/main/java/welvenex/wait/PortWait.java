/*
 * Resolves a container's TCP port to a reachable host address and port by inspecting the
 * container, then runs a caller-supplied check against that address. The wait types pass their
 * connection logic as the function, and its result becomes the wait result.
 */
package welvenex.wait;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.NetworkSettings;
import com.github.dockerjava.api.model.Ports;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.lang.invoke.MethodHandles;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortWait {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String DEFAULT_BINDING = "0.0.0.0";

    public WaitResult wait(int containerPort, DockerFacade dockerClient, Container container, BiFunction<String, Integer, WaitResult> waitFunction) {
        Ports.Binding[] portBindings = getPortBindings(containerPort, container, dockerClient);
        // The binding lookup gives null when the port is not published to the host.
        if (portBindings == null) {
            return WaitResult.failure("Port [%s] not published", containerPort);
        }
        // Only the first binding is checked; its result is returned directly
        for (Ports.Binding portBinding : portBindings) {
            String ipAddress = portBinding.getHostIp();
            if (ipAddress.equals(DEFAULT_BINDING)) {
                ipAddress = dockerClient.hostInfo().getIpAddress();
            }
            // Parses the host port text, e.g. "32768" to 32768; text that is not a plain integer
            // throws NumberFormatException.
            Integer externalPort = Integer.valueOf(portBinding.getHostPortSpec());
            LOG.info("Running wait against: [{}:{}]: [{}]: [{}]", ipAddress, externalPort, container.getName(), waitFunction.getClass().getName());

            return waitFunction.apply(ipAddress, externalPort);
        }
        // Reached only for an empty binding array, which counts as success.
        return WaitResult.success();
    }

    private Ports.Binding[] getPortBindings(int containerPort, Container container, DockerFacade dockerClient) {
        NetworkSettings networkSettings = getNetworkSettings(container, dockerClient);
        // Keys are TCP exposed ports, so 8080 looks up "8080/tcp"; UDP bindings are never found
        // here.
        return networkSettings.getPorts().getBindings().get(ExposedPort.tcp(containerPort));
    }

    private NetworkSettings getNetworkSettings(Container container, DockerFacade dockerClient) {
        // Inspects the container afresh on each wait call, so current bindings are used.
        InspectContainerResponse info = dockerClient.containers().inspectContainer(container.getId()).execute();
        return info.getNetworkSettings();
    }
}
