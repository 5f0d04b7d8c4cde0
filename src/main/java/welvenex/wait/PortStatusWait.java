/*
 * Checks that an HTTP GET on a published container port returns the expected status code. PortWait
 * resolves the host address and port, and the lambda issues the request and compares the code.
 */
package welvenex.wait;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PortStatusWait implements Wait {
    private final int port;
    private final int expectedStatus;

    private PortStatusWait(final int port, final int expectedStatus) {
        this.port = port;
        this.expectedStatus = expectedStatus;
    }

    public static PortStatusWait portStatus(final int port, int expectedStatus) {
        return new PortStatusWait(port, expectedStatus);
    }

    @Override
    public WaitResult wait(final DockerFacade dockerClient, final Container container) {

        return new PortWait().wait(
                port, dockerClient, container, (ipAddress, externalPort) -> {
                    try {
                        final String uri = String.format("http://%s:%s",
                                ipAddress, externalPort);

                        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                        connection.setRequestMethod("GET");
                        connection.connect();
                        // Reading the response code sends the request and waits for the response
                        // status.
                        final int status = connection.getResponseCode();
                        connection.disconnect();
                        // Any other code fails; e.g. expecting 200 on container port 8080 and
                        // getting 503 gives "Status on [8080] not expected [200]", which shows the
                        // expected code, not the received one.
                        if (expectedStatus != status) {
                            return WaitResult.failure("Status on [%s] not expected [%s]", port, expectedStatus);
                        }
                        return WaitResult.success();

                    } catch (IOException e) {
                        // Refused connections and other I/O errors become failures carrying the
                        // exception message.
                        return WaitResult.failure(e.getMessage());
                    }
                }
        );
    }

}
