package welvenex.container.spec;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * An environment variable of a container. Its value is a Supplier, read when the container is
 * created. Equality, hashing and ordering use the name only, so a sorted set keeps one value a
 * name.
 */
public final class EnvSpec implements Comparable<EnvSpec> {
    private final String name;
    private final Supplier<String> value;

    private EnvSpec(final String name, final Supplier<String> value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Create an environment variable spec
     *
     * @param name  Variable name
     * @param value Supplier of the variable's value
     * @return The {@link EnvSpec}
     */
    public static EnvSpec make(final String name, final Supplier<String> value) {
        return new EnvSpec(name, value);
    }

    public String getName() {
        return name;
    }

    public Supplier<String> getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EnvSpec other = (EnvSpec) obj;
        return Objects.equals(this.name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Name", name).toString();
    }

    @Override
    public int compareTo(final EnvSpec o) {
        return name.compareTo(o.name);
    }
}
