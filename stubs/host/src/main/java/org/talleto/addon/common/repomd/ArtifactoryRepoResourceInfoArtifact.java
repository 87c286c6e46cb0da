// Stand-in for the server core: the file behind a repository resource as a package-format library sees it.
package org.talleto.addon.common.repomd;

import org.jalrenor.repomd.Artifact;
import org.talleto.resource.RepoResourceInfo;

public class ArtifactoryRepoResourceInfoArtifact implements Artifact {

    private final RepoResourceInfo info;

    public ArtifactoryRepoResourceInfoArtifact(RepoResourceInfo info) {
        this.info = info;
    }

    public RepoResourceInfo getRepoResourceInfo() {
        return info;
    }

    @Override
    public String getRepoId() {
        return info.getRepoPath().getRepoKey();
    }

    @Override
    public String getPath() {
        return info.getRepoPath().getPath();
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public long getLength() {
        return info.getSize();
    }

    @Override
    public long getLastModified() {
        return info.getLastModified();
    }

    @Override
    public String getSha1() {
        return info.getSha1();
    }

    @Override
    public String getMd5() {
        return info.getChecksumsInfo().getMd5();
    }

    @Override
    public String getSha256() {
        return info.getChecksumsInfo().getSha256();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArtifactoryRepoResourceInfoArtifact
                && info.getRepoPath().equals(((ArtifactoryRepoResourceInfoArtifact) o).info.getRepoPath());
    }

    @Override
    public int hashCode() {
        return info.getRepoPath().hashCode();
    }

    @Override
    public String toString() {
        return info.getRepoPath().toString();
    }
}
