/*
 * Immutable pair of a local path and a container path. Spec and SpecBuilder use it for both volume
 * mounts and copies. Instances come only from make. Equals, hashCode and compareTo all rest on the
 * same two fields, which keeps ordering consistent with equality inside the TreeSets that Spec
 * builds.
 */
package welvenex.container.spec;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.util.Objects;

public final class FileMappingSpec implements Comparable<FileMappingSpec> {
    private final String localPath;
    private final String containerPath;

    private FileMappingSpec(final String localPath, final String containerPath) {
        this.localPath = localPath;
        this.containerPath = containerPath;
    }

    public static FileMappingSpec make(final String localPath, final String containerPath) {
        return new FileMappingSpec(localPath, containerPath);
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getContainerPath() {
        return containerPath;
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
        final FileMappingSpec other = (FileMappingSpec) obj;
        return Objects.equals(this.localPath, other.localPath) && Objects.equals(this.containerPath, other.containerPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.localPath, this.containerPath);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("Local", localPath).add("Container", containerPath).toString();
    }

    @Override
    public int compareTo(final FileMappingSpec o) {
        // Local path decides first, container path second; e.g. ("/a","/z") sorts before
        // ("/b","/c") because "/a" < "/b", and the container path only counts when the local paths
        // are equal.
        return ComparisonChain.start().compare(localPath, o.localPath).compare(containerPath, o.containerPath).result();
    }
}
