// Stand-in for the server core: an artifact of a build and the stored file found for it (null when none).
package org.talleto.build;

import java.util.Objects;

import org.jalrenor.build.api.Artifact;
import org.talleto.fs.FileInfo;

public class ArtifactoryBuildArtifact {

    private final Artifact artifact;
    private final FileInfo fileInfo;

    public ArtifactoryBuildArtifact(Artifact artifact, FileInfo fileInfo) {
        this.artifact = artifact;
        this.fileInfo = fileInfo;
    }

    public Artifact getArtifact() {
        return artifact;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArtifactoryBuildArtifact)) {
            return false;
        }
        ArtifactoryBuildArtifact other = (ArtifactoryBuildArtifact) o;
        return artifact == other.artifact && Objects.equals(fileInfo, other.fileInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(artifact), fileInfo);
    }
}
