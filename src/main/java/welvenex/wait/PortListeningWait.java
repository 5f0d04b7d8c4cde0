/*
 * Checks that a published container port accepts a TCP connection at its host address, using
 * PortWait to map the container port to that address.
 */
package welvenex.wait;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class PortListeningWait implements Wait {
    private final int port;

    private PortListeningWait(final int port) {
        this.port = port;
    }

    public static PortListeningWait portListening(int port) {
        return new PortListeningWait(port);
    }

    @Override
    public WaitResult wait(final DockerFacade dockerClient,
                           final Container container) {
        return new PortWait().wait(port, dockerClient, container, (ipAddress, externalPort) -> {
            try (Socket socket = new Socket()) {
                // Waits at most 500 ms to connect; the socket is closed by try-with-resources
                // either way.
                socket.connect(new InetSocketAddress(ipAddress, externalPort), 500);
                return WaitResult.success();
            } catch (IOException e) {
                // The message names the container port, not the external host port that was tried.
                return WaitResult.failure("Port not available: %s", port);
            }
        });
    }
}
