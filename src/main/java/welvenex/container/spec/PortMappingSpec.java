/*
 * Immutable mapping from a port inside the container to an external port. The three factories
 * cover three cases: fixed with one argument puts the same number on both sides, fixed with two
 * sets them separately, and random stores -1 as the external port. Equality, hashing and ordering
 * all use both ports.
 */
package welvenex.container.spec;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.util.Objects;

public final class PortMappingSpec implements Comparable<PortMappingSpec> {
    private final int externalPort;
    private final int internalPort;

    private PortMappingSpec(final int externalPort, final int internalPort) {
        this.externalPort = externalPort;
        this.internalPort = internalPort;
    }

    public static PortMappingSpec fixed(final int internalPort) {
        // fixed(8080) yields internal 8080 and external 8080.
        return fixed(internalPort, internalPort);
    }

    /**
     * The order here is external then internal, the reverse of the field order that toString and
     * compareTo use.
     */
    public static PortMappingSpec fixed(final int externalPort, final int internalPort) {
        return new PortMappingSpec(externalPort, internalPort);
    }

    public static PortMappingSpec random(final int internalPort) {
        // -1 marks the random case. Because it is below any real port number, random(80) sorts
        // before every fixed mapping with internal port 80.
        return new PortMappingSpec(-1, internalPort);
    }

    public int getExternalPort() {
        return externalPort;
    }

    public int getInternalPort() {
        return internalPort;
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
        final PortMappingSpec other = (PortMappingSpec) obj;
        return Objects.equals(this.externalPort, other.externalPort) && Objects.equals(this.internalPort, other.internalPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.internalPort, this.externalPort);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Internal", internalPort).add("External", externalPort).toString();
    }

    @Override
    public int compareTo(final PortMappingSpec o) {
        // Internal port decides first, so fixed(9000, 80) sorts before fixed(8080) because 80 <
        // 8080.
        return ComparisonChain.start().compare(internalPort, o.internalPort).compare(externalPort, o.externalPort).result();
    }
}
