/*
 * Replicates one file from a remote listing into the local cache as a pull-replication task. run
 * authenticates as system and calls handleFile. handleFile skips files that were generated locally
 * or fall outside the path prefix, then decides whether to download. It builds the request through
 * the overridable getDownloadRequest and hands it to the download service. The monitoring service
 * records each download's success or failure.
 */
package org.talleto.addon.replication.core.remote.runnable;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.ReplicationAddon;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.monitoring.ReplicationMonitoringService;
import org.talleto.addon.replication.core.remote.RemoteReplicationProducer;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.fs.FileInfo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.request.InternalArtifactoryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote ArtifactRunnable that downloads the file (in pull replication)
 */
public class RemoteReplicationFileRunnable extends BaseRemoteReplicationRunnable {
    private static final Logger log = LoggerFactory.getLogger(RemoteReplicationFileRunnable.class);

    public RemoteReplicationFileRunnable(
            ReplicationContext<RemoteReplicationSettings> context, FileListElement fileListElement,
            RepoPath repoPathAtCache) {
        super(context, fileListElement, repoPathAtCache);
    }

    @Override
    public void run() {
        // The system identity is set for this worker thread and cleared in the finally block, so
        // it never outlives the task.
        context.artifactoryContext.getSecurityService().authenticateAsSystem();

        try {
            handleFile();
        } catch (Exception e) {
            context.statusHolder.error("Error occurred while performing remote file replication of '" + repoPathAtCache
                    + "': " + e.getMessage(), e, log);
            context.artifactoryContext.beanForType(ReplicationMonitoringService.class)
                    .updateArtifactFailedToReplicate(context.settings.getReplicationJobID());
        } finally {
            context.artifactoryContext.getSecurityService().nullifyContext();
        }
    }

    private void handleFile() throws IOException {
        RepositoryService repoService = context.artifactoryContext.getRepositoryService();

        // Stays 0 when the file is missing locally or has no positive last-modified time.
        long fileLastModified = 0;

        // Locally generated files and paths outside the replication prefix are skipped with
        // nothing recorded.
        if (!shouldReplicateFile(repoPathAtCache)) {
            return;
        }

        boolean downloadFile;
        if (repoService.exists(repoPathAtCache)) {
            // With forced overwrite, an existing file is replaced if its checksums don't match the remote copy.
            context.statusHolder.debug("The file '" + repoPathAtCache
                    + "' already exists: comparing checksums with the remote copy.", log
            );
            FileInfo fileInfo = repoService.getFileInfo(repoPathAtCache);
            downloadFile = shouldDownloadFile(fileInfo);
            // Negative timestamps are clamped to 0.
            fileLastModified = fileInfo.getLastModified() > 0 ? fileInfo.getLastModified() : 0;
        } else {
            context.statusHolder.debug("The file '" + repoPathAtCache + "' doesn't exist locally.", log);
            downloadFile = true;
        }

        if (downloadFile) {
            context.statusHolder.debug("Downloading the file '" + repoPathAtCache
                    + "' as part of the replication process of '" + context.settings.getRepoPath() + "'.", log
            );
            DownloadService downloadService = context.artifactoryContext.beanForType(DownloadService.class);

            InternalArtifactoryRequest request = getDownloadRequest(fileLastModified);
            // Force overwrite also marks the request to download when the remote copy is newer.
            if (ReplicationAddon.Overwrite.force.equals(context.settings.getOverwrite())) {
                request.setForceDownloadIfNewer(true);
            }
            request.setReplicationDownloadRequest(true);
            request.setSearchForExistingResourceOnRemoteRequest(context.settings.isCheckBinaryExistenceInFilestore());

            InternalArtifactoryResponse response = new InternalArtifactoryResponse();
            // Wall-clock milliseconds around the download are passed to monitoring as its
            // duration.
            long start = System.currentTimeMillis();
            downloadService.process(request, response);
            long end = System.currentTimeMillis();
            // Success records bytes and duration and increments the deploy counter; a failed
            // response is recorded as a failure without an exception.
            if (response.isSuccessful()) {
                context.artifactoryContext.beanForType(ReplicationMonitoringService.class)
                        .updateArtifactReplicatedSuccessfully(context.settings.getReplicationJobID(),
                                response.getContentLength(), end - start);
                context.counter.incrementDeploy();
            } else {
                context.artifactoryContext.beanForType(ReplicationMonitoringService.class)
                        .updateArtifactFailedToReplicate(context.settings.getReplicationJobID());
            }
        }
    }

    /** Override in Docker runnable */
    protected InternalArtifactoryRequest getDownloadRequest(long finalFileLastModified) {
        // Builds the request against the replicated repo path, with the leading slash stripped
        // from the listing URI.
        return new InternalArtifactoryRequest(
                InternalRepoPathFactory.create(context.settings.getRepoPath(),
                        StringUtils.removeStart(fileListElement.getUri(), "/")), true) {
            @Override
            public long getLastModified() {
                return finalFileLastModified;
            }
        };
    }

    /** Override in Docker runnable, as it has marker files */
    protected boolean shouldReplicateFile(RepoPath itemPath) {
        // Replicates only when the path was not generated locally and matches the context's path
        // prefix.
        return !RemoteReplicationProducer.isLocalGenerated(context, itemPath) &&
                RemoteReplicationProducer.isPathPrefixMatch(context);
    }

    private boolean shouldDownloadFile(FileInfo fileInfo) {
        // Requires force overwrite and both objects, then any non-null local checksum that differs
        // from the remote one. For example, equal SHA-1 but different SHA-2 downloads, and a
        // non-null local SHA-1 against a null remote one also counts as a difference.
        return ReplicationAddon.Overwrite.force.equals(context.settings.getOverwrite()) && fileInfo != null &&
                fileListElement != null && (
                fileInfo.getSha1() != null && !fileInfo.getSha1().equals(fileListElement.getSha1()) ||
                        fileInfo.getSha2() != null && !fileInfo.getSha2().equals(fileListElement.getSha2()));
    }
}
