/*
 * Builds Name values from random words, alone, under a prefix, or as numbered batches. All methods
 * are static and share one generator, and each batch draws a single random base so its members
 * differ only by their index suffix.
 */
package welvenex.naming;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.kohsuke.randname.RandomNameGenerator;

public final class Names {
    private static final RandomNameGenerator nameGenerator = new RandomNameGenerator();

    private Names() {
    }

    /**
     * Joins prefix and name with an underscore, e.g. prefix "db" and name "x" give "db_x".
     */
    public static Name christened(String prefix, Name name) {
        return Name.of(prefix + "_" + name.toString());
    }

    public static Name christen(String prefix) {
        return christened(prefix, christen());
    }

    public static Name christen() {
        return Name.of(nameGenerator.next());
    }

    /**
     * One random base is shared across the batch, giving e.g. base_0, base_1, base_2 for number 3;
     * zero or a negative number yields an empty list.
     */
    public static List<Name> christen(int number) {
        String baseName = nameGenerator.next();
        return IntStream.range(0, number).mapToObj(i -> Name.of(baseName + "_" + i))
                .collect(Collectors.toList());
    }

    public static List<Name> christen(int number, String prefix) {
        String baseName = nameGenerator.next();
        return IntStream.range(0, number).mapToObj(i -> Name.of(prefix +"_"+ baseName + "_" + i))
                .collect(Collectors.toList());
    }

    /**
     * No random part is drawn here: names are the given name plus _0 up to _(number-1).
     */
    public static List<Name> christened(int number, Name name) {
        return IntStream.range(0, number).mapToObj(i -> Name.of(name.toString() + "_" + i))
                .collect(Collectors.toList());
    }
}
