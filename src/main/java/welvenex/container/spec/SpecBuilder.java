/*
 * Mutable, chainable builder that collects a command, ports, waits, volumes, copies, properties
 * and environment entries, then passes them all to Spec's constructor in build. Each addition goes
 * into a set or map, so adding an equal entry again has no effect, and a repeated property key
 * keeps the last value. Spec copies the collections, so the builder can keep changing after build
 * without affecting specs already built.
 */
package welvenex.container.spec;

import welvenex.wait.Wait;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public final class SpecBuilder {
    private final Set<PortMappingSpec> ports;
    private final Set<Wait> waits;
    private final Set<FileMappingSpec> volumes;
    private final Set<FileMappingSpec> copies;
    private final Map<String, String> properties;
    private final Set<EnvSpec> envs;

    private Optional<String[]> command = Optional.empty();


    private SpecBuilder() {
        this.ports = new HashSet<>();
        // Only waits need insertion order here; Spec re-sorts the other sets, so plain HashSets
        // are enough for them.
        this.waits = new LinkedHashSet<>();
        this.volumes = new HashSet<>();
        this.copies = new HashSet<>();
        this.properties = new HashMap<>();
        this.envs = new HashSet<>();
    }

    public SpecBuilder command(final String... command) {
        // ofNullable turns a null array into an empty command, while calling with no arguments
        // stores an empty array instead.
        this.command = Optional.ofNullable(command);
        return this;
    }

    public SpecBuilder port(final PortMappingSpec port) {
        this.ports.add(port);
        return this;
    }

    public SpecBuilder waitFor(final Wait wait) {
        this.waits.add(wait);
        return this;
    }

    public SpecBuilder volume(final String localPath, final String containerPath) {
        volumes.add(FileMappingSpec.make(localPath, containerPath));
        return this;
    }

    public SpecBuilder copy(final String localPath, final String containerPath) {
        copies.add(FileMappingSpec.make(localPath, containerPath));
        return this;
    }

    public SpecBuilder property(final String key, final String value) {
        properties.put(key, value);
        return this;
    }

    public SpecBuilder env(final String name, final Supplier<String> value) {
        envs.add(EnvSpec.make(name, value));
        return this;
    }

    public static SpecBuilder create() {
        return new SpecBuilder();
    }

    public Spec build() {
        // Each call builds a new, independent Spec from the current contents.
        return new Spec(command, ports, volumes, copies, waits, envs, properties);
    }
}
