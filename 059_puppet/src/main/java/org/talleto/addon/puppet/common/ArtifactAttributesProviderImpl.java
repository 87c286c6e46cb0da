/*
 * Supplies download counts, creation times and MD5 checksums for repository metadata by unwrapping
 * each generic Artifact into an ArtifactoryArtifact and reading its data. Download counts come
 * from the RepositoryService's stats for the artifact's repo path, while creation time and MD5
 * come from the FileInfo the artifact already carries. Every getter first passes through the same
 * cast check, so any other Artifact type is rejected.
 */
package org.talleto.addon.puppet.common;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;

/**
 * A delegating {@link ArtifactAttributesProvider} that uses Artifactory's RepositoryService to retrieve
 * artifact attributes.
 */
public class ArtifactAttributesProviderImpl implements ArtifactAttributesProvider {

    /**
     * Only getDownloads reads this service; the other attributes need no lookup.
     */
    private RepositoryService repositoryService;

    public ArtifactAttributesProviderImpl(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public long getDownloads(Artifact artifact) {
        ArtifactoryArtifact artifactoryArtifact = toArtifactoryArtifact(artifact);
        RepoPath repoPath = RepoPathFactory.create(artifactoryArtifact.getRepoId(), artifactoryArtifact.getPath());
        StatsInfo statsInfo = repositoryService.getStatsInfo(repoPath);
        // An item with no recorded stats counts as zero downloads instead of failing.
        return statsInfo == null ? 0L : statsInfo.getDownloadCount();
    }

    @Override
    public long getCreatedAt(Artifact artifact) {
        ArtifactoryArtifact artifactoryArtifact = toArtifactoryArtifact(artifact);
        FileInfo fileInfo = artifactoryArtifact.getFileInfo();
        return fileInfo.getCreated();
    }

    @Override
    public String getMd5(Artifact artifact) {
        ArtifactoryArtifact artifactoryArtifact = toArtifactoryArtifact(artifact);
        FileInfo fileInfo = artifactoryArtifact.getFileInfo();
        return fileInfo.getChecksumsInfo().getMd5();
    }

    /**
     * Shared guard for all three getters: anything that is not an ArtifactoryArtifact ends in an
     * IllegalArgumentException that names its class.
     */
    private ArtifactoryArtifact toArtifactoryArtifact(Artifact artifact) {
        if (artifact instanceof ArtifactoryArtifact) {
            return (ArtifactoryArtifact) artifact;
        }
        throw new IllegalArgumentException("artifact is not an instance of ArtifactoryArtifact: " +
                artifact.getClass());
    }
}
