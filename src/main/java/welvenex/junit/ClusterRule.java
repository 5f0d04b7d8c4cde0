package welvenex.junit;

import welvenex.annotations.InjectContainer;
import welvenex.config.Config;
import welvenex.container.BindableCluster;
import welvenex.container.ClusterRunner;
import welvenex.container.Container;
import welvenex.docker.DefaultDockerFacade;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.rules.MethodRule;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

/**
 * JUnit 4 rule that starts a {@link BindableCluster} through the Docker daemon of a {@link Config}
 * before each test, sets each field of the test marked {@link InjectContainer} to the container
 * bound under its name, and stops the cluster after the test, passed or failed.
 */
public final class ClusterRule implements MethodRule {
    private final BindableCluster cluster;
    private final Config config;

    private ClusterRule(final BindableCluster cluster, final Config config) {
        this.cluster = cluster;
        this.config = config;
    }

    /**
     * Create the rule
     *
     * @param cluster Cluster whose bindings serve {@link InjectContainer}
     * @param config  How to reach the Docker daemon
     * @return The {@link ClusterRule}
     */
    public static ClusterRule of(final BindableCluster cluster, final Config config) {
        return new ClusterRule(cluster, config);
    }

    @Override
    public Statement apply(final Statement base, final FrameworkMethod method, final Object target) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                inject(target);
                final ClusterRunner runner = ClusterRunner.of(DefaultDockerFacade.create(config), cluster);
                try {
                    runner.start();
                    base.evaluate();
                } finally {
                    runner.stop();
                }
            }
        };
    }

    private void inject(final Object target) throws IllegalAccessException {
        final Map<String, Container> bindings = cluster.getContainerBindings();
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                final InjectContainer inject = field.getAnnotation(InjectContainer.class);
                if (inject == null) {
                    continue;
                }
                if (!bindings.containsKey(inject.name())) {
                    throw new IllegalStateException("No container bound under the name: " + inject.name());
                }
                field.setAccessible(true);
                field.set(target, bindings.get(inject.name()));
            }
        }
    }
}
