/*
 * Shows the intended use of the library. A ClassRule starts the daemon process, and a per-test
 * ClusterRule takes the one-container cluster from cluster(). The field marked @InjectContainer
 * receives the container bound as web. The test then reaches the HTTP server through the address
 * and external port that the container reports.
 */
package welvenex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;

import welvenex.annotations.InjectContainer;
import welvenex.container.BindableCluster;
import welvenex.container.Container;
import welvenex.container.GenericContainerBuilder;
import welvenex.container.SimpleBindableCluster;
import welvenex.container.spec.PortMappingSpec;
import welvenex.docker.StandInDaemon;
import welvenex.junit.ClusterRule;
import welvenex.sources.NamedContainerSource;
import welvenex.wait.WaitFor;

public class ExampleTest {

    /** Starts stubs/dockerd.py; against a real daemon, use Config.defaultConnection() instead. */
    @ClassRule
    public static final StandInDaemon DAEMON = new StandInDaemon();

    @Rule
    public final ClusterRule cluster = ClusterRule.of(cluster(), DAEMON.config());

    @InjectContainer(name = "web")
    private Container web;

    private static BindableCluster cluster() {
        final SimpleBindableCluster cluster = new SimpleBindableCluster();
        // The key web must match the name in the @InjectContainer annotation on the field.
        cluster.addContainer("web", GenericContainerBuilder.forSource(NamedContainerSource.named("python:3-alpine"))
            .command("python3", "-m", "http.server", "38080")
            .port(PortMappingSpec.random(38080))
            .env("PYTHONUNBUFFERED", () -> "1")
            .waitFor(WaitFor.logMessage("Serving HTTP"))
            .waitFor(WaitFor.portListening(38080))
            .build());
        return cluster;
    }

    @Test
    public void servesHttp() throws IOException {
        // %HOST% and %EPORT% are filled from the container, with 38080 selecting which mapped port
        // supplies the external number.
        final URL url = new URL(web.format("http://%HOST%:%EPORT%/", 38080));
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
        assertTrue(web.hasLogEntry("Serving HTTP on"));
    }
}
