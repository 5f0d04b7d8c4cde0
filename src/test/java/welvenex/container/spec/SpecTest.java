/*
 * Checks how SpecBuilder normalises its input. Ports, volumes and envs come back sorted with
 * duplicates dropped, while waits keep insertion order. Two specs compare equal when their command
 * words and copies match. Duplicates of each kind are fed in on purpose to trace these rules.
 */
package welvenex.container.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import welvenex.wait.Wait;
import welvenex.wait.WaitResult;

public class SpecTest {

    @Test
    public void sortedSetsDropDuplicatesWhileWaitsKeepTheirOrder() {
        // second is registered before first and again at the end; the expected list [second,
        // first] shows that the repeat is dropped and the earliest position is kept.
        final Wait second = (docker, container) -> WaitResult.success();
        final Wait first = (docker, container) -> WaitResult.failure("no");
        final Spec spec = SpecBuilder.create()
            .port(PortMappingSpec.fixed(1000, 443))
            .port(PortMappingSpec.fixed(9000, 80))
            .port(PortMappingSpec.random(80))
            .port(PortMappingSpec.fixed(1000, 443))
            .volume("/b", "/data")
            .volume("/a", "/data")
            .volume("/b", "/data")
            .env("B", () -> "b")
            .env("A", () -> "a")
            .env("A", () -> "again")
            .waitFor(second)
            .waitFor(first)
            .waitFor(second)
            .build();

        // Ports sort by internal port, then external: random(80) carries External=-1, so it sorts
        // before fixed(9000, 80), and the repeated fixed(1000, 443) leaves one entry.
        assertEquals("[PortMappingSpec{Internal=80, External=-1}, PortMappingSpec{Internal=80, External=9000}, "
                + "PortMappingSpec{Internal=443, External=1000}]",
            spec.getPorts().collect(Collectors.toList()).toString());
        // Both volumes target /data but stay distinct by local path; /b given twice collapses to
        // one, and the order is /a before /b.
        assertEquals(Arrays.asList("/a", "/b"),
            spec.getVolumes().map(FileMappingSpec::getLocalPath).collect(Collectors.toList()));
        // Envs are keyed by name: the second A ("again") is dropped, the first value a is kept,
        // and the names sort A before B.
        assertEquals(Arrays.asList("A=a", "B=b"),
            spec.getEnvs().map(e -> e.getName() + "=" + e.getValue().get()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(second, first), spec.getWaits().collect(Collectors.toList()));
    }

    @Test
    public void specsCompareByCommandWordsAndCopies() {
        final Spec spec = SpecBuilder.create().command("sh", "-c", "true").copy("/a", "/data").build();
        final Spec same = SpecBuilder.create().command("sh", "-c", "true").copy("/a", "/data").build();

        // Command arrays compare by content, not identity, so two builders give equal specs with
        // equal hash codes; changing only the copy's local path breaks equality.
        assertEquals(spec, same);
        assertEquals(spec.hashCode(), same.hashCode());
        assertNotEquals(spec, SpecBuilder.create().command("sh", "-c", "true").copy("/b", "/data").build());
        assertEquals(Arrays.asList("/a"), spec.getCopies().map(FileMappingSpec::getLocalPath).collect(Collectors.toList()));
    }
}
