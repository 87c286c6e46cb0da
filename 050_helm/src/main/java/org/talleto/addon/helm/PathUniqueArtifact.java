/*
 * A repository artifact whose equality and hash depend only on repository id and path, with
 * null-safe comparison. Two instances for the same file count as one regardless of other file
 * details. The getClass check keeps subclasses from equalling this class.
 */
package org.talleto.addon.helm;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.fs.FileInfo;

public class PathUniqueArtifact extends ArtifactoryArtifact {
    PathUniqueArtifact(FileInfo info) {
        super(info);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PathUniqueArtifact that = (PathUniqueArtifact) o;
        if (getRepoId() != null ? !getRepoId().equals(that.getRepoId()) : that.getRepoId() != null) return false;
        return getPath() != null ? getPath().equals(that.getPath()) : that.getPath() == null;
    }

    @Override
    public int hashCode() {
        // Uses the standard 31-multiplier combination of repository id and path hashes, so it
        // matches equals, with null parts counting as zero.
        int result = getRepoId() != null ? getRepoId().hashCode() : 0;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        return result;
    }
}
