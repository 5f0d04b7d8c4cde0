/*
 * Runs DefaultDockerFacade against the process that StandInDaemon starts once for the class. The
 * tests cover connection fallback across Connect definitions, daemon info, image build and
 * removal, and a container life cycle with env, a copied file, a port binding and logs. They also
 * cover network attach and detach, and not-found errors. Every facade call is followed by
 * execute() to get its result, and failures reach the test as HystrixRuntimeException with the
 * Docker client exception as the cause.
 */
package welvenex.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.ExposedPort;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welvenex.config.Config;
import welvenex.config.Connect;
import welvenex.naming.Name;
import welvenex.naming.Names;

public class DefaultDockerFacadeTest {

    @ClassRule
    public static final StandInDaemon DAEMON = new StandInDaemon();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Binds an ephemeral port, reads its number and closes the socket, so nothing listens there
     * afterwards; this gives a Tcp definition that should not answer.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Tests share one daemon process but each builds its own facade instance.
     */
    private static DockerFacade docker() {
        return DefaultDockerFacade.create(DAEMON.config());
    }

    @Test
    public void connectsToTheFirstDefinitionThatAnswers() throws IOException {
        final Connect.Tcp closed = Connect.Tcp.of("127.0.0.1", closedPort());
        final Connect.Tcp daemon = DAEMON.connection();
        // The chain tries an Env definition, then the closed port, then the daemon; the assertions
        // expect the last one to be the definition the host reports.
        final Connect connect = Connect.to(Connect.Env.of("WELVENEX_TEST_UNSET")).orElse(closed).orElse(daemon);

        final DockerHost host = DefaultDockerFacade.create(Config.withConnection(connect)).hostInfo();

        assertEquals(daemon, host.getConnectionDefinition());
        assertEquals("127.0.0.1", host.getIpAddress());
    }

    @Test
    public void failsNamingTheConnectWhenNoDefinitionAnswers() throws IOException {
        // With a single unreachable definition, create itself must throw IllegalStateException,
        // and the message must contain connect.toString() so the failing target is visible.
        final Connect connect = Connect.to(Connect.Tcp.of("127.0.0.1", closedPort()));
        try {
            DefaultDockerFacade.create(Config.withConnection(connect));
            fail("connected to a closed port");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(connect.toString()));
        }
    }

    @Test
    public void infoTellsAboutTheDaemon() {
        final DockerFacade docker = docker();
        // Figures come from the daemon, so only their shape is checked: a non-negative container
        // count, a non-empty version, positive free space and a percentage within 0 to 100.
        assertTrue(docker.info().systemInfo().execute().getContainers() >= 0);
        assertFalse(docker.info().versionInfo().execute().getVersion().isEmpty());
        final Disk disk = docker.info().diskInfo().execute().get();
        assertTrue(disk.getAvailableMb() > 0);
        assertTrue(disk.getPercentageUsed() >= 0 && disk.getPercentageUsed() <= 100);
    }

    @Test
    public void buildsRunsAndRemovesAnImage() throws Exception {
        final DockerFacade docker = docker();
        // The Dockerfile is the only file in the temporary folder, which is passed to buildImage
        // as the build context; the returned string is the image reference used below.
        Files.write(folder.newFile("Dockerfile").toPath(),
            "FROM alpine\nCMD [\"echo\", \"built\"]\n".getBytes(StandardCharsets.UTF_8));
        final String image = docker.images().buildImage("welvenex-built", folder.getRoot()).execute();

        // This create succeeds, which shows that the image exists; that pins the later
        // NotFoundException on removeImage.
        docker.containers().createContainer(image, Name.of("bridge"), CreateParams.create("built")).execute();
        docker.images().removeImage(image).execute();
        try {
            docker.containers().createContainer(image, Name.of("bridge"), CreateParams.create("again")).execute();
            fail("created a container from a removed image");
        } catch (HystrixRuntimeException e) {
            assertTrue(e.getCause() instanceof NotFoundException);
        }
    }

    @Test
    public void runsAContainerWithEnvFilesPortsAndLogs() throws Exception {
        final DockerFacade docker = docker();
        final File file = folder.newFile("source.txt");
        Files.write(file.toPath(), "copied".getBytes(StandardCharsets.UTF_8));
        // The command prints GREETING to stdout and oops to stderr, then the copied file plus a
        // newline (the file has none) to stdout. It then sleeps so the container stays running for
        // inspect and log reads. The -1 in addPortBinding leaves the host port open, and the
        // inspect below expects a positive one.
        final CreateParams params = CreateParams.create(Names.christen("logs").toString())
            .withStdOut().withStdErr()
            .withEnvVariable("GREETING", () -> "hello")
            .addPortBinding(8080, -1)
            .withCommand("sh", "-c", "echo \"$GREETING\"; echo oops >&2; cat conf/app.txt; echo; exec sleep 30");
        docker.images().pullImage("alpine").execute();
        final String id = docker.containers().createContainer("alpine", Name.of("bridge"), params).execute();
        // The copy runs before start because the command reads conf/app.txt as soon as it runs;
        // Optional.of("app.txt") renames source.txt at /conf.
        docker.containers().copyFile(id, file.getPath(), "/conf", Optional.of("app.txt")).execute();
        docker.containers().startContainer(id).execute();

        final InspectContainerResponse running = docker.containers().inspectContainer(id).execute();
        assertTrue(running.getState().getRunning());
        // The bindings for 8080/tcp hold an entry whose host port must parse to a positive number.
        final String hostPort = running.getNetworkSettings().getPorts().getBindings().get(ExposedPort.tcp(8080))[0].getHostPortSpec();
        assertTrue(Integer.parseInt(hostPort) > 0);

        // Polls the combined logs every 50 ms, up to 100 times (about 5 s), until the three lines
        // hello, oops and copied are present; the assertions below rely on all of them being
        // there.
        List<String> all = Collections.emptyList();
        for (int i = 0; i < 100 && all.size() < 3; i++) {
            Thread.sleep(50);
            all = docker.containers().readLogs(id, LogParams.create().withStdOut().withStdErr()).execute()
                .map(entry -> entry.getType() + " " + entry.getMessage()).collect(Collectors.toList());
        }
        // Stdout alone must be exactly hello then copied, in write order.
        assertEquals(Arrays.asList("hello", "copied"), docker.containers().readLogs(id, LogParams.create().withStdOut())
            .execute().map(LogEntry::getMessage).collect(Collectors.toList()));
        // stdout and stderr are separate pipes, so only the order within each stream is fixed
        assertEquals(all.subList(2, 3), docker.containers().readLogs(id, LogParams.create().withStdOut().withStdErr().tail(1))
            .execute().map(entry -> entry.getType() + " " + entry.getMessage()).collect(Collectors.toList()));
        // With timestamps, each stderr message starts with a date-time such as 2024-01-31T…
        // followed by a space, so the pattern pins the date shape and the trailing oops.
        final List<LogEntry> errors = docker.containers().readLogs(id, LogParams.create().withStdErr().withTimestamps())
            .execute().collect(Collectors.toList());
        assertEquals(LogEntry.EntryType.ERR, errors.get(0).getType());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().matches("\\d{4}-\\d\\d-\\d\\dT\\S+ oops"));

        // After a stop the state must show not running; a second stop on the already stopped
        // container must return without throwing.
        docker.containers().stopContainer(id).execute();
        assertFalse(docker.containers().inspectContainer(id).execute().getState().getRunning());
        docker.containers().stopContainer(id).execute();
    }

    @Test
    public void connectsDisconnectsAndRemovesNetworks() {
        final DockerFacade docker = docker();
        docker.images().pullImage("alpine:3").execute();
        final String bridge = Names.christen("net").toString();
        // createNetwork returns the new network's id, while the bridge name itself goes into
        // Name.of below to pick the container's network at creation.
        final String bridgeId = docker.networks().createNetwork(bridge).execute();
        final String extra = docker.networks().createNetwork(Names.christen("net").toString()).execute();
        final String id = docker.containers().createContainer("alpine:3", Name.of(bridge), CreateParams.create("networked")).execute();

        docker.networks().connectNetwork(extra, id).execute();
        // Attaching extra on top of the creation network gives exactly two networks.
        assertEquals(2, docker.containers().inspectContainer(id).execute().getNetworkSettings().getNetworks().size());
        // Both sides accept either form: extra is detached by network id with the container name
        // networked, and bridge by network name with the container id.
        docker.networks().disconnectNetwork(extra, "networked").execute();
        docker.networks().disconnectNetwork(bridge, id).execute();
        assertTrue(docker.containers().inspectContainer(id).execute().getNetworkSettings().getNetworks().isEmpty());
        // Both removals pass ids, after the container has left each network.
        docker.networks().removeNetwork(extra).execute();
        docker.networks().removeNetwork(bridgeId).execute();
    }

    @Test
    public void unknownContainerIsNotFound() {
        try {
            // No container exists under this name, so inspect must fail with the wrapped
            // NotFoundException.
            docker().containers().inspectContainer("welvenex-unknown").execute();
            fail("inspected an unknown container");
        } catch (HystrixRuntimeException e) {
            assertTrue(e.getCause() instanceof NotFoundException);
        }
    }
}
