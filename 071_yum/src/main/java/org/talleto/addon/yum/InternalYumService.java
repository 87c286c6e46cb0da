package org.talleto.addon.yum;

import java.util.List;

import org.talleto.addon.yum.indexer.ArtifactoryRpmArtifact;
import org.talleto.addon.yum.indexer.RpmRepoMetadataSink;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;

public interface InternalYumService {
    /**
     * Shared prefix for RPM metadata property keys.
     */
    String RPM_PROPERTY_PREFIX = "rpm.metadata";

    RpmMetadata getMetadataForRepoPath(ArtifactoryRpmArtifact archiveArtifact);

    /**
     * Eviction is deferred until the current transaction commits.
     */
    @Async(delayUntilAfterCommit = true)
    void evictCachedRpmMetadata(RepoPath rpmRepoPath);

    /**
     * Finds all children of repodata directory and adds group type files to supplied RPM indexer context.
     *
     * @param repodataPath Repo path of repodata folder
     * @return List of groups base names (that are recognized by Yum client)
     */
    List<String> populateWithExistingYumGroup(RepoPath repodataPath, RpmRepoMetadataSink metadataMetadataSink,
            RpmRepoMetadataWriterContext context);
}
