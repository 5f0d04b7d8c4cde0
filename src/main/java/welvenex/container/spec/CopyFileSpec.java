/*
 * Immutable value naming a host file to copy into a container directory, optionally under a
 * different file name. Instances come only from make. Equality, hashing and ordering all use the
 * same three fields, so specs behave the same in hash sets and in sorted sets.
 */
package welvenex.container.spec;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Objects;
import java.util.Optional;

public final class CopyFileSpec implements Comparable<CopyFileSpec> {
    private final String hostPath;
    private final String containerDirectory;
    /**
     * Empty means no target name was given. toString prints an empty value as an empty string, so
     * it can't be told apart from a present empty name.
     */
    private final Optional<String> containerFileName;

    private CopyFileSpec(final String hostPath, final String containerDirectory, final Optional<String> containerFileName) {
        this.hostPath = hostPath;
        this.containerDirectory = containerDirectory;
        this.containerFileName = containerFileName;
    }

    public static CopyFileSpec make(final String hostPath, final String containerDirectory, final Optional<String> containerFileName) {
        return new CopyFileSpec(hostPath, containerDirectory, containerFileName);
    }

    public String getHostPath() {
        return hostPath;
    }

    public String getContainerDirectory() {
        return containerDirectory;
    }

    public Optional<String> getContainerFileName() {
        return containerFileName;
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
        final CopyFileSpec other = (CopyFileSpec) obj;
        // Optional.equals compares the wrapped names, so two specs that both lack a name are equal
        // on this field.
        return Objects.equals(this.hostPath, other.hostPath) && Objects.equals(this.containerDirectory, other.containerDirectory) && Objects.equals(this.containerFileName, other.containerFileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostPath, containerDirectory, containerFileName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Local", hostPath).add("Container", containerDirectory).add("FileName", containerFileName.orElse("")).toString();
    }

    /**
     * Host path decides first, then container directory, then file name, so the name only breaks
     * ties between specs whose paths match; e.g. ("/a","/x") sorts before ("/b","/a") because the
     * host paths already differ.
     */
    @Override
    public int compareTo(final CopyFileSpec o) {
        // A missing file name sorts before any present one
        return ComparisonChain.start().compare(hostPath, o.hostPath).compare(containerDirectory, o.containerDirectory).compare(containerFileName.orElse(null), o.containerFileName.orElse(null), Ordering.natural().nullsFirst()).result();
    }
}
