/*
 * Variant of the file-download runnable for Docker repositories that skips marker files. When the
 * target version is at least v6130, it also points the download request at the remote's
 * v2/replication endpoint. The request itself is built the same way as in the parent class, and
 * the alternative URL is then added to it.
 */
package org.talleto.addon.replication.core.remote.runnable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.LocalCacheRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;
import org.talleto.version.ArtifactoryVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special cases for Docker repos
 */
public class RemoteDockerReplicationFileRunnable extends RemoteReplicationFileRunnable {
    private static final Logger log = LoggerFactory.getLogger(RemoteDockerReplicationFileRunnable.class);

    private final RepoDescriptor repoDescriptor;


    public RemoteDockerReplicationFileRunnable(ReplicationContext<RemoteReplicationSettings> context,
            FileListElement fileListElement, RepoPath repoPathAtCache, RepoDescriptor desc) {
        super(context, fileListElement, repoPathAtCache);
        this.repoDescriptor = desc;
    }

    @Override
    protected InternalArtifactoryRequest getDownloadRequest(long finalFileLastModified) {
        log.debug("Generating download request for Docker repo replication");
        // Leading slash removed so the URI joins the replicated repo path as a relative path.
        String artifactPath = StringUtils.removeStart(fileListElement.getUri(), "/");
        InternalArtifactoryRequest internalArtifactoryRequest = new InternalArtifactoryRequest(
                InternalRepoPathFactory.create(context.settings.getRepoPath(), artifactPath), true) {
            @Override
            public long getLastModified() {
                return finalFileLastModified;
            }
        };

        setAlternativeDownloadUrlIfNeeded(internalArtifactoryRequest);
        return internalArtifactoryRequest;
    }

    /**
     * Points the request at the remote's v2/replication endpoint when the target version supports it.
     */
    private void setAlternativeDownloadUrlIfNeeded(InternalArtifactoryRequest internalArtifactoryRequest) {
        // A null or older target version leaves the request without an alternative URL, so the
        // default remote location is used.
        if (context.target.version != null
                && context.target.version.afterOrEqual(ArtifactoryVersionProvider.v6130.get())) {
            String alternativeRemoteDownloadUrl = getAlternativeRemoteDownloadUrl(
                    internalArtifactoryRequest.getPath());
            internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(alternativeRemoteDownloadUrl);
            log.debug("Set alternative download URL for replication: {}", alternativeRemoteDownloadUrl);
        }
    }

    private String getAlternativeRemoteDownloadUrl(String artifactPath) {
        String baseUrl;
        // A cache descriptor takes its remote repo's URL; any other descriptor is treated as an
        // HttpRepoDescriptor and read directly.
        if (repoDescriptor instanceof LocalCacheRepoDescriptor) {
            baseUrl = ((LocalCacheRepoDescriptor) repoDescriptor).getRemoteRepo().getUrl();
        } else {
            baseUrl = ((HttpRepoDescriptor) repoDescriptor).getUrl();
        }
        // Trailing slash removed so the join yields single slashes, e.g. base "r/" and path "a/b"
        // give "r/v2/replication/a/b".
        baseUrl = StringUtils.removeEnd(baseUrl, "/");
        baseUrl = String.join("/", baseUrl, "v2/replication", artifactPath);
        // Encoding is applied to the whole joined URL, not just the artifact path.
        return HttpUtils.encodeQuery(baseUrl);
    }

    @Override
    protected boolean shouldReplicateFile(RepoPath itemPath) {
        // skip Docker marker files
        return super.shouldReplicateFile(itemPath) && !itemPath.getName().endsWith(".marker");
    }
}
