/*
 * Pins the naming helpers: christened joins a prefix and a name with an underscore and numbers
 * copies from 0. christen adds a generated part after the prefix, so only the prefix, a shared
 * base and the suffixes can be checked.
 */
package welvenex.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NamesTest {

    @Test
    public void christenedJoinsPrefixAndNameAndCountsFromZero() {
        assertEquals(Name.of("db_x"), Names.christened("db", Name.of("x")));
        assertEquals(Arrays.asList(Name.of("x_0"), Name.of("x_1")), Names.christened(2, Name.of("x")));

        final List<Name> names = Names.christen(3, "net");
        // Stripping the trailing _0 recovers the generated base, which all three names must share
        // with the suffixes _0, _1 and _2.
        final String base = names.get(0).toString().replaceAll("_0$", "");
        assertTrue(base.startsWith("net_"));
        assertEquals(Arrays.asList(Name.of(base + "_0"), Name.of(base + "_1"), Name.of(base + "_2")), names);
        // Asking for zero names yields an empty list.
        assertTrue(Names.christen(0).isEmpty());
        assertTrue(Names.christen("db").toString().startsWith("db_"));
    }
}
