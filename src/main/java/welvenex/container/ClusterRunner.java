package welvenex.container;

import com.google.common.collect.Lists;
import com.google.inject.Guice;
import com.google.inject.Injector;

import welvenex.container.spec.Spec;
import welvenex.docker.DockerFacade;
import welvenex.naming.Name;
import welvenex.naming.Names;
import welvenex.wait.WaitResult;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the containers of a {@link Cluster} on a bridge network of their own and stops them
 * again. As the {@link ActionRunner} of each start, it records the container's published ports and
 * runs its waits.
 */
public final class ClusterRunner implements ActionRunner {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final DockerFacade docker;
    private final Cluster cluster;
    private final Name network;
    /**
     * Null until start() has created the network.
     */
    private String networkId;

    private ClusterRunner(final DockerFacade docker, final Cluster cluster) {
        this.docker = docker;
        this.cluster = cluster;
        this.network = Names.christen("net");
    }

    /**
     * Create a runner for a cluster
     *
     * @param docker  Docker facade the containers and their image sources use
     * @param cluster Cluster to run
     * @return The {@link ClusterRunner}
     */
    public static ClusterRunner of(final DockerFacade docker, final Cluster cluster) {
        return new ClusterRunner(docker, cluster);
    }

    /**
     * Create the bridge network, hand the facade to each container and its image source, and
     * start the containers in the cluster's order.
     */
    public void start() {
        LOG.info("Creating network: [{}]", network);
        networkId = docker.networks().createNetwork(network.toString()).execute();
        final Injector injector = Guice.createInjector(binder -> binder.bind(DockerFacade.class).toInstance(docker));
        cluster.getContainers().forEach(container -> {
            injector.injectMembers(container);
            injector.injectMembers(container.getImageSource());
        });
        cluster.getContainers().forEach(container -> container.start(network, this));
    }

    /**
     * Stop the containers in reverse order and remove the network.
     */
    public void stop() {
        Lists.reverse(cluster.getContainers()).forEach(container -> container.stop(network));
        if (networkId != null) {
            LOG.info("Removing network: [{}]", network);
            docker.networks().removeNetwork(networkId).execute();
        }
    }

    /**
     * Register the first binding of each port the container publishes (Docker lists a port once
     * for each address family), then run the spec's waits in order.
     *
     * @throws IllegalStateException With the failure message of the first wait that fails
     */
    @Override
    public void runActions(final Container container, final Spec spec) {
        docker.containers().inspectContainer(container.getId()).execute()
            .getNetworkSettings().getPorts().getBindings().forEach((port, bindings) -> {
                if (bindings != null && bindings.length > 0) {
                    container.addExposedPort(ContainerPort.of(
                        bindings[0].getHostIp(), port.getPort(), Integer.parseInt(bindings[0].getHostPortSpec())));
                }
            });
        spec.getWaits().forEach(wait -> {
            final WaitResult result = wait.wait(docker, container);
            if (result.failed()) {
                throw new IllegalStateException(result.failureMessage().get());
            }
        });
    }
}
