/*
 * Runs one event-driven pull replication of a single path synchronously in the calling thread.
 * produce switches the security context to the system user, fetches the path's info from the
 * remote repository, and restores the original authentication afterwards. A found file is
 * replicated with its properties into the "-cache" repo. A found folder has only its properties
 * replicated, and only on property-change events. A 404 undeploys the local path when delete sync
 * is enabled. The settings URL and target info are each resolved at most once per producer, and
 * the file and properties runnables run inline rather than in the parent's consumer pool.
 */
package org.talleto.addon.replication.core.remote.event;

import java.io.IOException;

import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.RemoteReplicationRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.remote.RemoteReplicationProducer;
import org.talleto.addon.replication.core.remote.runnable.RemoteReplicationFileRunnable;
import org.talleto.addon.replication.core.remote.runnable.RemoteReplicationPropertiesRunnable;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.UnfoundRepoResourceReason;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Produces and executes the remote replication run. Most of the heavy lifting is implemented in the
 * RemoteReplicationProducer; this class overrides the produce method and runs the replication in the calling thread.
 */
public class RemoteEventReplicationProducer extends RemoteReplicationProducer {
    private static final Logger log = LoggerFactory.getLogger(RemoteEventReplicationProducer.class);

    // the following configure methods should run only once on this producer, we save some state to avoid doing
    // work redundantly.
    private volatile boolean urlConfigured = false;
    private volatile boolean targetInfoConfigured = false;
    /**
     * A single lock guards both one-time resolution steps, so they never run concurrently with
     * each other.
     */
    private final Object configLock = new Object();

    /**
     * The consumers pool is shut down at once; the two replication hooks below are overridden, so
     * nothing is submitted to it.
     */
    RemoteEventReplicationProducer(ReplicationContext<RemoteReplicationSettings> context) {
        super(context);

        // consumers is not used by this class, replication runs directly in the calling thread
        consumers.shutdown();
    }

    @Override
    protected void validateRepoDescriptor() {
        // A key ending in "-cache" is looked up as a local cached or distribution descriptor; any
        // other key is looked up as a remote descriptor. For example, "libs-cache" takes the first
        // branch and "libs" takes the second.
        String repoKey = replicationRoot().getRepoKey();
        RealRepoDescriptor repoDescriptor;
        if (repoKey.endsWith("-cache")) {
            repoDescriptor = repoService.localCachedOrDistributionRepoDescriptorByKey(repoKey);
        } else {
            repoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
        }

        replicationService.validateRepoDescriptorForReplication(repoDescriptor, replicationRoot());
    }

    @Override
    protected RemoteReplicationRequestExecutor getRemoteRequestExecutor() {
        // The cast requires the replication root's repo key to resolve to an HttpRepo.
        HttpRepo repo = (HttpRepo) repoService.remoteRepositoryByKey(replicationRoot().getRepoKey());
        return new RemoteReplicationRequestExecutor(repo);
    }

    @Override
    protected void resolveSettingsUrl() {
        // Double-checked locking: the volatile flag allows a lock-free fast path and is rechecked
        // under the lock so the parent runs once. If the parent call throws, the flag stays false
        // and the next call retries.
        if (!urlConfigured) {
            synchronized (configLock) {
                if (!urlConfigured) {
                    super.resolveSettingsUrl();
                    urlConfigured = true;
                }
            }
        }
    }

    @Override
    protected void resolveTargetInfo() throws IOException {
        if (!targetInfoConfigured) {
            synchronized (configLock) {
                if (!targetInfoConfigured) {
                    // Same one-time pattern as the URL; an IOException from the parent leaves the
                    // flag unset, so resolution is retried.
                    super.resolveTargetInfo();
                    targetInfoConfigured = true;
                }
            }
        }
    }

    @Override
    protected void produce() throws InterruptedException {
        // run as system for the duration of the replication
        Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
        InternalContextHelper.get().getSecurityService().authenticateAsSystem();

        try {
            produceInternal();
        } finally {
            // restore original authentication
            SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
        }
    }

    private void produceInternal() throws InterruptedException {
        // The start time is captured before the remote lookup but recorded only after the work
        // completes, so the stored start precedes the actual work.
        long startTime = System.currentTimeMillis();
        RepoPath path = context().settings.getRepoPath();
        // get item from remote
        RepoResource resource = getRepoResource(path);
        if (resource.isFound()) {
            handleFoundResource(path, resource);
        } else {
            handleUnfoundResource(path, (UnfoundRepoResourceReason) resource);
        }
        // mark replication as started and ended using existing methods
        markReplicationStarted(startTime);
        markReplicationEnded();
    }

    private RepoResource getRepoResource(RepoPath path) {
        HttpRepo repo = (HttpRepo) repoService.remoteRepositoryByKey(replicationRoot().getRepoKey());
        NullRequestContext requestContext = getRequestContext(path);
        return repo.retrieveInfo(path.getPath(), false, requestContext);
    }

    private NullRequestContext getRequestContext(RepoPath path) {
        NullRequestContext requestContext = new NullRequestContext(path);
        InternalArtifactoryRequest internalArtifactoryRequest = requestContext.getRequest();
        // event based replication (local folder don't exists) always looks for subfolder reference, that doesn't exists
        internalArtifactoryRequest.setDisableFolderRedirectAssertion(true);
        return requestContext;
    }

    private void handleFoundResource(RepoPath path, RepoResource resource) throws InterruptedException {
        // Found items are written to the cache repo, so "libs" events land in "libs-cache".
        RepoPath cachePath = adjustPathToCacheRepo(path);
        boolean isFile = context().settings.isFile();
        if (isFile) {
            FileListElement itemToReplicate = getFileListElement(resource, false);
            replicateFileAndProperties(cachePath, itemToReplicate, cachePath);
        } else {
            ReplicationEventType eventType = context().settings.getEventType();
            // Folders can only be deployed or deleted through their files, so only PROPERTY_CHANGE
            // is handled, and only when the cache folder already exists locally.
            if (eventType == ReplicationEventType.PROPERTY_CHANGE) {
                // Replicate properties of existing folder. NOTE: the timestamp for all properties is the system time.
                if (repoService.exists(cachePath)) {
                    FileListElement itemToReplicate = getFileListElement(resource, true);
                    replicateFolderProperties(cachePath, itemToReplicate);
                } else {
                    log.warn("Received event for folder {} of type {}, but such folder does not exist. Ignoring...",
                            path, eventType);
                }
            } else {
                // folders can't be deployed or deleted directly.
                log.warn("Received event for folder {} of type {} while supporting only {} for folders. Ignoring...",
                        path, eventType, ReplicationEventType.PROPERTY_CHANGE);
            }
        }
    }

    private FileListElement getFileListElement(RepoResource resource, boolean isFolder) {
        // Last-modified is the decimal string of the resource's milliseconds, for example 1500
        // becomes "1500". The SHA-1 is taken from the resource info.
        FileListElement itemToReplicate = new FileListElement(
                /*has to be empty string for local cache check to pass as existing
                (both file and folder)*/"", resource.getSize(), Long.toString(resource.getLastModified()), isFolder);
        itemToReplicate.setSha1(resource.getInfo().getSha1());
        // set the property timestamp to current system time
        itemToReplicate.addMdTimestamp("properties", RestUtils.toIsoDateString(System.currentTimeMillis()));
        return itemToReplicate;
    }

    private void replicateFolderProperties(RepoPath cachePath, FileListElement element) throws InterruptedException {
        // The user plugin is consulted before any folder properties are replicated.
        ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
        // check with plugin whether this entity should be replicated.
        if (ReplicationUtils.isAllowedByUserPlugin(cachePath, targetInfo, ReplicationEventType.PROPERTY_CHANGE)) {
            replicateItemPropertiesIfEnabled(element, cachePath);
        }
    }

    private void handleUnfoundResource(RepoPath path, UnfoundRepoResourceReason resource) {
        // Only a 404 counts as a remote deletion. The local path is undeployed as given, not
        // cache-adjusted, and only when delete sync is enabled and that path exists. Other status
        // codes are logged with the resource's detail.
        if (resource.getStatusCode() == 404) {
            if (settings().isDeleteExisting() && repoService.exists(path)) {
                if (log.isErrorEnabled()) {
                    log.info("Detected remote resource deletion and " +
                                    "sync deletes is enabled for this repo, undeploying path {}",
                            path.toPath());
                }
                repoService.undeploy(path);
            }
        } else {
            // not found but status code is different
            if (log.isErrorEnabled()) {
                log.error("Event replication worker Can't download remote resource '{}' : {}",
                        path.toPath(), resource.getDetail());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Detected remote resource deletion for path {} --> sync deletes is disabled for this repo.",
                    path.toPath());
        }
    }

    private RepoPath adjustPathToCacheRepo(RepoPath path) {
        // "libs" with path "a/b.jar" becomes "libs-cache" with the same path; a key already ending
        // in "-cache" is returned unchanged.
        return path.getRepoKey().endsWith("-cache") ?
                path : RepoPathFactory.create(path.getRepoKey() + "-cache", path.getPath());
    }

    // run the following tasks directly in the calling thread.
    @Override
    protected void doFileReplication(RemoteReplicationFileRunnable fileRunnable) {
        // Running inline means produce returns only after the transfer has finished, and unchecked
        // exceptions reach produce's caller.
        fileRunnable.run();
    }

    @Override
    protected void doPropertiesReplication(RemoteReplicationPropertiesRunnable propertiesRunnable) {
        // Properties replication likewise completes in the calling thread before produce
        // continues.
        propertiesRunnable.run();
    }
}
