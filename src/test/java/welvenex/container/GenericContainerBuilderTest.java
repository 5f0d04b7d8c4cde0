/*
 * Builds one fully configured container through GenericContainerBuilder and checks that each
 * builder call lands either on the container itself (name, image, properties) or on its Spec
 * (command, ports, volumes, env, waits). It then builds a bare container to check the default
 * name. Nothing is started, so there is no id and no port mapping to report.
 */
package welvenex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import welvenex.container.spec.PortMappingSpec;
import welvenex.container.spec.Spec;
import welvenex.naming.Name;
import welvenex.sources.NamedContainerSource;
import welvenex.wait.Wait;
import welvenex.wait.WaitFor;

public class GenericContainerBuilderTest {

    @Test
    public void builderDescribesTheContainerAndItsSpec() {
        final Wait wait = WaitFor.logMessage("ready");
        // The chain sets one of each option; copy and addAfterStart get no assertion here and only
        // need to build without error.
        final GenericContainer container = GenericContainerBuilder.forSource(NamedContainerSource.named("alpine:3"))
            .named(Name.of("web"))
            .command("sh", "-c", "echo ready")
            .port(PortMappingSpec.random(8080))
            .volume("/srv/data", "/data")
            .env("MODE", () -> "test")
            .property("role", "web")
            .waitFor(wait)
            .copy("/srv/a.txt", "/etc", "b.txt")
            .addAfterStart(started -> { })
            .build();

        assertEquals(Name.of("web"), container.getName());
        assertEquals("alpine:3", container.getImageSource().getImageName());
        // With no start, no id exists and getPortMapping(8080) reports nothing, even though port
        // 8080 is in the spec with External=-1.
        assertNull(container.getId());
        assertFalse(container.getPortMapping(8080).isPresent());
        final Spec spec = container.getSpec();
        assertArrayEquals(new String[] {"sh", "-c", "echo ready"}, spec.getCommand().get());
        assertEquals("[PortMappingSpec{Internal=8080, External=-1}]", spec.getPorts().collect(Collectors.toList()).toString());
        assertEquals("[FileMappingSpec{Local=/srv/data, Container=/data}]", spec.getVolumes().collect(Collectors.toList()).toString());
        // The env value is a supplier, so each entry is read through getValue().get() as the list
        // is built.
        assertEquals(Collections.singletonList("MODE=test"),
            spec.getEnvs().map(e -> e.getName() + "=" + e.getValue().get()).collect(Collectors.toList()));
        assertEquals(Collections.singletonMap("role", "web"), container.getProperties());
        assertEquals(Collections.singletonList(wait), spec.getWaits().collect(Collectors.toList()));

        final GenericContainer unnamed = GenericContainerBuilder.forSource(NamedContainerSource.named("alpine:3")).build();
        // Without named(...), the builder supplies a name that begins with con_; the suffix is not
        // pinned.
        assertTrue(unnamed.getName().toString().startsWith("con_"));
    }
}
