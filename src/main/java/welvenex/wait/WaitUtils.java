package welvenex.wait;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.NetworkSettings;
import com.github.dockerjava.api.model.Ports;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.util.Map;

final class WaitUtils {

    private WaitUtils() {
    }

    public static String getIpAddress(final Container container, final DockerFacade dockerClient) {
        // Always the loopback address, whatever the container. Checks reach the container through
        // its host port bindings.
        return "127.0.0.1";
    }

    public static Ports.Binding[] getPortBindings(int port, Container container, DockerFacade dockerClient) {
        NetworkSettings networkSettings = getNetworkSettings(container, dockerClient);
        Map<ExposedPort, Ports.Binding[]> bindings = networkSettings.getPorts().getBindings();
        // Only the TCP binding is looked up; null when the port has none. The container is
        // inspected on every call, so bindings published later show up on a retry.
        return bindings.get(ExposedPort.tcp(port));
    }

    private static NetworkSettings getNetworkSettings(final Container container, final DockerFacade dockerClient) {
        InspectContainerResponse info = dockerClient.containers().inspectContainer(container.getId()).execute();
        return info.getNetworkSettings();
    }
}
