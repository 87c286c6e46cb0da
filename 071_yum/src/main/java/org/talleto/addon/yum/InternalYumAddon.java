/*
 * Declares the internal entry points of the yum addon on top of YumAddon. RPM metadata is
 * calculated per work item, queued and delayed until after commit, while yum metadata is
 * calculated per folder. Metadata is written to a sink either from metadata already extracted or
 * from raw artifacts run through an extractor. Residual sqlite database files are removed in a
 * transaction.
 */
package org.talleto.addon.yum;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.talleto.addon.yum.virtual.index.RpmCalculationWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public interface InternalYumAddon extends YumAddon {

    @Async(workQueue = true, delayUntilAfterCommit = true)
    void calculateRpmMetadataAsync(RpmCalculationWorkItem workItem);

    /**
     * Has the same work-queue and after-commit attributes as calculateRpmMetadataAsync and adds
     * blockUntilFinished.
     */
    @Async(workQueue = true, delayUntilAfterCommit = true, blockUntilFinished = true)
    void calculateRpmMetadataSync(RpmCalculationWorkItem workItem);

    void calculateYumMetadata(RepoPath folderPath);

    /**
     * The first argument may be null; the single-argument overload supplies no such folder.
     */
    void calculateYumMetadata(@Nullable String afterCalculationFolderPath, RepoPath folderPath);

    void writeMetadata(Iterator<RpmMetadata> processMetadata, int metadataCount,
            MetadataSink metadataSink, RepoMetadataWriterContext context);

    /**
     * Unlike the overload above, this takes raw artifacts and the extractor that turns each one
     * into RpmMetadata.
     */
    void writeMetadata(Iterator<RpmArtifact> iterator, int rpmCount,
            PackageMetadataExtractor<RpmMetadata, RpmArtifact> metadataExtractor,
            MetadataSink metadataSink, RepoMetadataWriterContext context);

    @Async(transactional = true)
    void removeResidualSqliteDbFiles(RepoPath folderPath);

}
