/*
 * Holds the container description that SpecBuilder assembles. The constructor copies each incoming
 * collection, so later changes to the builder don't reach a built spec. The getters return
 * streams, which lets callers read the entries but not add to them. The command array is the
 * exception: its Optional is stored as given, so a caller holding the array can still change the
 * words.
 */
package welvenex.container.spec;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import welvenex.wait.Wait;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Describes how to run a container. Ports, volumes, copies and envs are held in sorted sets, so
 * their order doesn't depend on insertion; waits keep the order they were added in.
 */
public final class Spec {
    private final Optional<String[]> command;
    /**
     * An ImmutableMap copy, so getProperties returns a map that throws on modification.
     */
    private final Map<String, String> properties;
    private final Set<PortMappingSpec> ports;
    private final Set<FileMappingSpec> volumes;
    private final Set<FileMappingSpec> copies;
    /**
     * Kept as a LinkedHashSet rather than a TreeSet, so duplicates are dropped by equals and the
     * rest stay in the order they were added.
     */
    private final Set<Wait> waits;
    private final Set<EnvSpec> envs;

    protected Spec(
            final Optional<String[]> command,
            final Set<PortMappingSpec> ports,
            final Set<FileMappingSpec> volumes,
            final Set<FileMappingSpec> copies,
            final Set<Wait> waits,
            final Set<EnvSpec> envs,
            final Map<String, String> properties
    ) {
        this.command = command;
        // TreeSet orders the entries with their compareTo, and two entries that compare as equal
        // collapse into one.
        this.ports = new TreeSet<>(ports);
        this.volumes = new TreeSet<>(volumes);
        this.copies = new TreeSet<>(copies);
        this.waits = new LinkedHashSet<>(waits);
        this.envs = new TreeSet<>(envs);
        // ImmutableMap.copyOf throws on a null key or value, so a null given to
        // SpecBuilder.property fails here at build time.
        this.properties = ImmutableMap.copyOf(properties);
    }

    public Optional<String[]> getCommand() {
        return command;
    }

    public Stream<PortMappingSpec> getPorts() {
        return ports.stream();
    }

    public Stream<FileMappingSpec> getVolumes() {
        return volumes.stream();
    }

    /**
     * Files registered through the spec builder's copy method.
     */
    public Stream<FileMappingSpec> getCopies() {
        return copies.stream();
    }

    public Stream<Wait> getWaits() {
        return waits.stream();
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Stream<EnvSpec> getEnvs() {
        return envs.stream();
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
        final Spec other = (Spec) obj;
        // The command words and the collections are compared by content, regardless of iteration
        // order.
        return Objects.equals(this.command.map(Arrays::asList), other.command.map(Arrays::asList))
                && Maps.difference(this.properties, other.properties).areEqual()
                && Sets.symmetricDifference(this.ports, other.ports).isEmpty()
                && Sets.symmetricDifference(this.volumes, other.volumes).isEmpty()
                && Sets.symmetricDifference(this.copies, other.copies).isEmpty()
                && Sets.symmetricDifference(this.waits, other.waits).isEmpty()
                && Sets.symmetricDifference(this.envs, other.envs).isEmpty();
    }

    @Override
    public int hashCode() {
        // Arrays::asList turns the command into a list so that equal words give equal hashes,
        // because arrays hash by identity. Set and map hashes are sums over their elements, so
        // they also ignore order and agree with equals.
        return Objects.hash(command.map(Arrays::asList), properties, ports, volumes, copies, waits, envs);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Command", command)
                .add("Properties", properties)
                .add("Ports", ports)
                .add("Volumes", volumes)
                .add("Copies", copies)
                .add("Waits", waits)
                .add("Envs", envs)
                .toString();
    }
}
