package welvenex.docker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

import welvenex.config.Config;
import welvenex.config.Connect;

/**
 * Starts the Docker daemon stand-in, stubs/dockerd.py, on a free port for a test class.
 */
public final class StandInDaemon extends ExternalResource {
    private Process process;
    private int port;

    @Override
    protected void before() throws IOException {
        // Stderr goes to the test's own output; stdout stays piped because its first line carries
        // the port.
        process = new ProcessBuilder("python3", "stubs/dockerd.py", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the script prints; if the process ends with no output, readLine
        // returns null and trim throws NullPointerException.
        port = Integer.parseInt(new BufferedReader(
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine().trim());
    }

    @Override
    protected void after() {
        // destroy asks the process to terminate and returns without waiting for it to exit.
        process.destroy();
    }

    public Connect.Tcp connection() {
        return Connect.Tcp.of("127.0.0.1", port);
    }

    public Config config() {
        return Config.withConnection(Connect.to(connection()));
    }
}
