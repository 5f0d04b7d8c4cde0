/*
 * Checks that ClusterRule fails a test whose @InjectContainer field names a container the cluster
 * never bound. The rule is applied by hand to an empty cluster and a Target instance, and
 * evaluating the returned Statement must throw IllegalStateException with a message naming
 * missing.
 */
package welvenex.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runners.model.Statement;

import welvenex.annotations.InjectContainer;
import welvenex.config.Config;
import welvenex.container.Container;
import welvenex.container.SimpleBindableCluster;

public class ClusterRuleTest {

    static final class Target {
        @InjectContainer(name = "missing")
        private Container container;
    }

    @Test
    public void anUnboundNameFailsTheTestNamingIt() throws Throwable {
        // null is passed for the base statement and description, so the expected exception must
        // come before either is used.
        final Statement test = ClusterRule.of(new SimpleBindableCluster(), Config.defaultConnection())
            .apply(null, null, new Target());
        try {
            test.evaluate();
            fail("ran with an unbound container");
        } catch (IllegalStateException e) {
            assertEquals("No container bound under the name: missing", e.getMessage());
        }
    }
}
