package welvenex.naming;

import java.util.Objects;

/**
 * A container, image or network name. Equal by value; toString() gives the string back.
 */
public final class Name {
    private final String value;

    private Name(final String value) {
        this.value = value;
    }

    /**
     * Create a name
     *
     * @param value The name as a string
     * @return The {@link Name}
     */
    public static Name of(final String value) {
        return new Name(value);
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
        final Name other = (Name) obj;
        return Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
