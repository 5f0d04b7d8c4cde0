/*
 * Runs clusters against the Docker daemon that the DAEMON class rule configures, and checks what
 * ClusterRunner does and leaves behind. The checks cover containers started and stopped, the
 * network and built image removed, and ports recorded. They also cover waits run, files and env
 * applied before the start, handlers fired in order, and a failing wait aborting the start. Each
 * test builds its containers, starts them through the start() helper and stops the runner itself.
 */
package welvenex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.dockerjava.api.exception.NotFoundException;
import com.google.common.collect.Iterables;
import com.jayway.restassured.RestAssured;
import com.netflix.hystrix.HystrixExecutable;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import welvenex.container.spec.PortMappingSpec;
import welvenex.docker.CreateParams;
import welvenex.docker.DefaultDockerFacade;
import welvenex.docker.DockerFacade;
import welvenex.docker.StandInDaemon;
import welvenex.naming.Name;
import welvenex.sources.FileContainerSource;
import welvenex.sources.NamedContainerSource;
import welvenex.wait.WaitFor;

public class ClusterRunnerTest {

    @ClassRule
    public static final StandInDaemon DAEMON = new StandInDaemon();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private DockerFacade docker;

    /**
     * A new facade per test, made through create(), so it goes through the same ping search as in
     * real use.
     */
    @Before
    public void connect() {
        docker = DefaultDockerFacade.create(DAEMON.config());
    }

    private static GenericContainerBuilder alpine(final String... command) {
        return GenericContainerBuilder.forSource(NamedContainerSource.named("alpine")).command(command);
    }

    /**
     * Containers join the cluster in argument order, which is also their start order.
     */
    private ClusterRunner start(final Container... containers) {
        final SimpleCluster cluster = new SimpleCluster();
        Arrays.stream(containers).forEach(cluster::addContainer);
        final ClusterRunner runner = ClusterRunner.of(docker, cluster);
        runner.start();
        return runner;
    }

    private boolean running(final Container container) {
        return docker.containers().inspectContainer(container.getId()).execute().getState().getRunning();
    }

    /**
     * Hystrix wraps the daemon's error, so a not-found shows as the cause of a
     * HystrixRuntimeException; a success fails the test.
     */
    private static void assertNotFound(final HystrixExecutable<?> command) {
        try {
            command.execute();
            fail("found");
        } catch (HystrixRuntimeException e) {
            assertTrue(e.getCause() instanceof NotFoundException);
        }
    }

    private File write(final String path, final String text) throws IOException {
        final File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void startsAndStopsAClusterOnANetworkOfItsOwn() throws IOException {
        write("image/Dockerfile", "FROM alpine\nCMD [\"sleep\", \"30\"]\n");
        final FileContainerSource source = FileContainerSource.buildFrom(folder.getRoot().toPath().resolve("image"));
        final Container built = GenericContainerBuilder.forSource(source).build();
        final Container pulled = alpine("sleep", "30").build();

        final ClusterRunner runner = start(built, pulled);
        // The pulled container sits on exactly one network, the one the runner created; its id is
        // kept to probe it after stop.
        final String network = Iterables.getOnlyElement(docker.containers().inspectContainer(pulled.getId()).execute()
            .getNetworkSettings().getNetworks().keySet());
        assertTrue(running(built) && running(pulled));
        runner.stop();

        assertFalse(running(built) || running(pulled));
        // Connecting to the old network id and creating a container from the built image both
        // answer not found, so stop removed both the network and the built image.
        assertNotFound(docker.networks().connectNetwork(network, pulled.getId()));
        assertNotFound(docker.containers().createContainer(source.getImageName(), Name.of("bridge"), CreateParams.create("again")));
    }

    @Test
    public void theFourWaitsPassAgainstARealServer() {
        final Container web = GenericContainerBuilder.forSource(NamedContainerSource.named("python:3-alpine"))
            .command("python3", "-m", "http.server", "38081")
            .env("PYTHONUNBUFFERED", () -> "1")
            .port(PortMappingSpec.random(38081))
            .waitFor(WaitFor.logMessage("Serving HTTP"))
            .waitFor(WaitFor.portListening(38081))
            .waitFor(WaitFor.portStatus(38081, 200))
            .waitFor(WaitFor.portResponse(38081, () -> RestAssured.expect().statusCode(200)))
            .build();

        // The start returns only after all four waits pass in order. The port mapping recorded
        // during the start stays readable after stop, with a host port Docker chose.
        start(web).stop();

        assertTrue(web.getPortMapping(38081).get().getExternalPort() > 0);
    }

    @Test
    public void copiesFilesAndPassesEnvBeforeTheStart() throws IOException {
        final File file = write("app.txt", "copied file\n");
        write("site/index.html", "copied folder\n");
        // The script prints both copied files and then the env value. Waiting for "mode=test"
        // means the earlier lines are already logged when hasLogEntry checks them. The file lands
        // renamed under /conf, and the folder keeps its name under /.
        final Container container = alpine("sh", "-c", "cat conf/renamed.txt site/index.html; echo \"mode=$MODE\"; exec sleep 30")
            .copy(file.getPath(), "/conf", "renamed.txt")
            .copy(new File(folder.getRoot(), "site").getPath(), "/")
            .env("MODE", () -> "test")
            .waitFor(WaitFor.logMessage("mode=test"))
            .build();

        final ClusterRunner runner = start(container);
        assertTrue(container.hasLogEntry("copied file"));
        assertTrue(container.hasLogEntry("copied folder"));
        runner.stop();
    }

    @Test
    public void handlersFireInOrder() {
        final List<String> events = new ArrayList<>();
        final Container container = alpine("sleep", "30")
            .addBeforeStart(started -> events.add("before start"))
            .addAfterStart(started -> events.add("after start"))
            .addBeforeStop(stopped -> events.add("before stop"))
            .addAfterStop(stopped -> events.add("after stop"))
            .build();

        // Each handler fires once, around its own start or stop step.
        start(container).stop();

        assertEquals(Arrays.asList("before start", "after start", "before stop", "after stop"), events);
    }

    /**
     * The test timeout bounds the wait. start throws the wait's failure message, and stop in
     * finally still runs after the failed start to clear the container and network.
     */
    @Test(timeout = 120_000)
    public void aWaitThatNeverPassesGivesUpAndFailsTheStart() {
        final Container container = alpine("sleep", "300").waitFor(WaitFor.logMessage("never logged")).build();
        final SimpleCluster cluster = new SimpleCluster();
        cluster.addContainer(container);
        final ClusterRunner runner = ClusterRunner.of(docker, cluster);
        try {
            runner.start();
            fail("started");
        } catch (IllegalStateException e) {
            assertEquals("Logs not found for: never logged", e.getMessage());
        } finally {
            runner.stop();
        }
    }
}
