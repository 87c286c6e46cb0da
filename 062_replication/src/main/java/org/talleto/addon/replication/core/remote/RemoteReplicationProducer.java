/*
 * Replicates a remote repository into its local cache by reading a JSON file list and handing each
 * listed item on for replication. actOnFiles walks the list. Folders are created in the cache at
 * once, while files and properties become runnables submitted to the shared consumers queue. When
 * delete-existing is on, a stack of Directory entries follows the folder currently being walked.
 * Popping an entry compares the cache's children with the names seen remotely and undeploys the
 * extras, so the sealing expects each folder to be listed before its contents. Static helpers
 * report whether a cached path was generated locally and whether a replication path falls under
 * the configured path prefix.
 */
package org.talleto.addon.replication.core.remote;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.BaseReplicationProducer;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.RemoteReplicationRequestExecutor;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.remote.runnable.RemoteDockerReplicationFileRunnable;
import org.talleto.addon.replication.core.remote.runnable.RemoteReplicationFileRunnable;
import org.talleto.addon.replication.core.remote.runnable.RemoteReplicationPropertiesRunnable;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.cache.expirable.CacheExpiry;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.spring.InternalContextHelper;
import org.talleto.util.HttpUtils;
import org.codehaus.jackson.JsonParser;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer for remote repositories: every path it writes, annotates or deletes is the matching
 * path in the repository's "-cache" repository, not in the remote key itself.
 */
public class RemoteReplicationProducer extends BaseReplicationProducer<RemoteReplicationSettings> {
    private static final Logger log = LoggerFactory.getLogger(RemoteReplicationProducer.class);

    public RemoteReplicationProducer(ReplicationContext<RemoteReplicationSettings> context) {
        super(context);
    }

    /**
     * Reads the whole response body and delegates to the stream overload, so the status check
     * below also applies to responses coming from an HTTP call.
     */
    @Override
    protected JsonParser getFileListParserFromResponse(CloseableHttpResponse response) throws IOException {
        return getFileListParserFromResponse(HttpUtils.getResponseBody(response), response.getStatusLine());
    }

    @Override
    protected JsonParser getFileListParserFromResponse(InputStream fileListResponse, StatusLine statusLine)
            throws IOException {
        // Any status other than 200, redirects included, aborts the run with an exception naming
        // the replication root and the target instance URL.
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            throw new RuntimeException("Could not retrieve remote file list for repo '" + replicationRoot() + "' at '" +
                    context().target.instanceUrl + "': " + statusLine);
        }
        return JacksonFactory.createJsonParser(fileListResponse);
    }

    @Override
    protected RemoteRequestExecutor getRemoteRequestExecutor() throws IOException {
        // The cast requires the remote repository registered under the root's key to be an
        // HttpRepo, and requests are then executed through that repository.
        HttpRepo repo = (HttpRepo) repoService.remoteRepositoryByKey(replicationRoot().getRepoKey());
        return new RemoteReplicationRequestExecutor(repo);
    }

    /**
     * A missing file list is fatal for remote replication, so the failure surfaces to the caller
     * instead of being skipped.
     */
    @Override
    protected void actOnNullFileListParser() {
        throw new RuntimeException("Unable to act on a null file list response.");
    }

    @Override
    protected RepoPath getReplicationRootToAnnotate() {
        //Always annotate the remote cache
        return getLocalRootDirectory(replicationRoot());
    }

    /**
     * Keeps the path and appends "-cache" to the key, e.g. root "libs:org/foo" maps to
     * "libs-cache:org/foo".
     */
    protected RepoPath getLocalRootDirectory(RepoPath replicationRoot) {
        return RepoPathFactory.create(replicationRoot.getRepoKey() + "-cache", replicationRoot.getPath());
    }

    @Override
    protected void validateRepoDescriptor() {
        RemoteRepoDescriptor repoDescriptor = repoService.remoteRepoDescriptorByKey(replicationRoot().getRepoKey());
        replicationService.validateRepoDescriptorForReplication(repoDescriptor, replicationRoot());
    }

    /**
     * Stack of folders still open for delete checking, deepest last; it stays empty when
     * delete-existing is off.
     */
    @Override
    protected void actOnFiles(JsonParser fileListParser) throws IOException, InterruptedException {
        RepoPath replicationRoot = replicationRoot();
        RepoPath rootDirectoryInCache = getLocalRootDirectory(replicationRoot);
        Deque<Directory> directories = new ArrayDeque<>();
        // Advances past the opening token before the loop, and the nextToken at the end of each
        // iteration skips past the element just read. readValueAs returning null ends the loop.
        fileListParser.nextToken();
        boolean receivedFileArrayIsEmpty = true;
        // True only until the first element has been handled, and only when delete-existing is on;
        // it decides whether the cache root must be pushed as the stack's base.
        boolean firstElementAndDeleteEnabled = settings().isDeleteExisting();
        FileListElement fileListElement;
        while ((fileListElement = fileListParser.readValueAs(FileListElement.class)) != null) {
            checkTaskStopOrBreak();
            receivedFileArrayIsEmpty = false;

            // If the first URI is "/", the root arrives as a folder element and becomes the base
            // through sealDirectoryOrAddChild, so pushing it manually here would put it on the
            // stack twice.
            if (firstElementAndDeleteEnabled) {
                if (!"/".equals(fileListElement.getUri())) {
                    //The repo root is never part of the round trip, so manually add it to the stack as its base
                    //folder if the root (and thus the remote instance) doesn't represent the repository
                    manuallyAddRootDirectory(rootDirectoryInCache, directories);
                }
                firstElementAndDeleteEnabled = false;
            }

            //Check if the currently parsed item is a child of last parent folder we've parsed
            //In case it isn't, keep sealing (delete check and unstack) the directories 'stack'
            //until the currently parsed item is a child of the last parent folder on the 'stack'
            statusHolder().debug("Handling the " + (fileListElement.isFolder() ? "folder" : "file") +
                    " '" + fileListElement.getUri() + "' as part of the replication process of '" +
                    replicationRoot.getRepoKey() + "'.", log);

            // Strips the leading slash so the remote URI resolves under the cache root, e.g.
            // "/org/a.jar" under "libs-cache:" gives "libs-cache:org/a.jar".
            RepoPath repoPathAtCache = InternalRepoPathFactory.create(rootDirectoryInCache,
                    StringUtils.removeStart(fileListElement.getUri(), "/"));
            if (settings().isDeleteExisting()) {
                sealDirectoryOrAddChild(directories, repoPathAtCache, fileListElement.isFolder());
            }

            //Actually replicate the discovered items (queue for submission)
            if (fileListElement.isFolder()) {
                replicateFolderAndProperties(fileListElement, repoPathAtCache);
            } else {
                replicateFileAndProperties(replicationRoot, fileListElement, repoPathAtCache);
            }
            fileListParser.nextToken();
        }
        // An empty remote list with delete enabled still pushes the cache root, so the final
        // sealing removes every local child that the remote side no longer has.
        if (receivedFileArrayIsEmpty && settings().isDeleteExisting()) {
            manuallyAddRootDirectory(rootDirectoryInCache, directories);
        }

        //Seal and delete (if necessary) all of the directories that are still on the 'stack'
        sealAllUnsealedDirectories(directories);
    }

    /**
     * Pops and seals directories until the item is a child of the stack top, then records the
     * item's name in that parent. A folder is then pushed so its own contents can be matched.
     */
    private void sealDirectoryOrAddChild(Deque<Directory> directories,
            RepoPath repoPathAtCache, boolean folder) {
        statusHolder().debug("Delete is enabled for the remote folder replication of '" +
                replicationRoot() + "': checking for folders to seal.", log);

        // The first folder seen on an empty stack becomes the base entry, and its name is not
        // recorded in any parent.
        if (firstDirectoryInDeque(directories, folder)) {
            directories.add(new Directory(repoPathAtCache));
            return;
        }

        while (!directories.getLast().isChildOfItem(repoPathAtCache)) {
            statusHolder().debug("Currently handled item '" + repoPathAtCache + "' isn't a child of the last handled parent folder '" +
                    directories.getLast().repoPath + "': sealing '" + directories.getLast().repoPath + "'.", log);
            sealLastParentDirectory(directories);
        }

        //It is a child, add the discovered item to its parent children
        directories.getLast().addChildName(PathUtils.getFileName(repoPathAtCache.getPath()));

        //Keep track of the currently discovered parent folder
        if (folder) {
            directories.addLast(new Directory(repoPathAtCache));
        }
    }


    /**
     * Folders get no DEPLOY plugin check; a missing cache folder is created directly, and property
     * replication runs whether or not it already existed.
     */
    protected void replicateFolderAndProperties(FileListElement fileListElement, RepoPath repoPathAtCache)
            throws InterruptedException {
        if (!repoService.exists(repoPathAtCache)) {
            createDirectoryInCache(repoPathAtCache);
        }
        replicateItemPropertiesIfEnabled(fileListElement, repoPathAtCache);;
    }

    protected void replicateFileAndProperties(RepoPath replicationRoot, FileListElement fileListElement,
            RepoPath repoPathAtCache) throws InterruptedException {
        statusHolder().debug("Replicating file '" + repoPathAtCache + "' as part of the replication process of '" +
                replicationRoot.getRepoKey() + "': submitting file worker.", log);

        ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
        // A DEPLOY veto from the user plugin skips both the file worker and the properties worker
        // for this path.
        if (ReplicationUtils.isAllowedByUserPlugin(repoPathAtCache, targetInfo, ReplicationEventType.DEPLOY)) {
            RemoteReplicationFileRunnable fileRunnable =
                    getFileRunnablePerRepo(fileListElement, repoPathAtCache, replicationRoot);
            doFileReplication(fileRunnable);
            replicateItemPropertiesIfEnabled(fileListElement, repoPathAtCache);
        }
    }

    /**
     * Docker repositories get the Docker-specific runnable, which also receives the repository
     * descriptor; all other types get the plain file runnable.
     */
    private RemoteReplicationFileRunnable getFileRunnablePerRepo(FileListElement fileListElement,
            RepoPath repoPathAtCache, RepoPath replicationRoot) {
        RepoDescriptor desc = repoService.repoDescriptorByKey(replicationRoot.getRepoKey());
        RepoType repoType = getRepoType(desc, replicationRoot.getRepoKey());
        if (RepoType.Docker.equals(repoType)) {
            return new RemoteDockerReplicationFileRunnable(context(), fileListElement, repoPathAtCache, desc);
        }
        return new RemoteReplicationFileRunnable(context(), fileListElement, repoPathAtCache);
    }

    /**
     * A null descriptor means the root's key has no repository, which stops the run with an
     * IllegalArgumentException.
     */
    private RepoType getRepoType(RepoDescriptor desc, String repoKey) {
        if (desc == null) {
            throw new IllegalArgumentException("Repo " + repoKey + " does not exist, can't determine type");
        }
        return desc.getType();
    }

    /**
     * Hands the worker to the shared consumers queue, and an interrupt while submitting propagates
     * as InterruptedException.
     */
    protected void doFileReplication(RemoteReplicationFileRunnable fileRunnable) throws InterruptedException {
        consumers.submit(fileRunnable);
    }

    /**
     * Pushes the root onto the stack before ensuring it exists, so sealing covers it even when
     * mkdirs fails.
     */
    private void manuallyAddRootDirectory(RepoPath rootDirectoryInCache, Deque<Directory> directories) {
        directories.add(new Directory(rootDirectoryInCache));
        if (!repoService.exists(rootDirectoryInCache)) {
            createDirectoryInCache(rootDirectoryInCache);
        }
    }

    private boolean firstDirectoryInDeque(Deque<Directory> directories, boolean folder) {
        return folder && directories.isEmpty();
    }

    /**
     * A failed mkdirs produces only a warning and leaves the mkdir counter unchanged; replication
     * carries on.
     */
    private void createDirectoryInCache(RepoPath directoryInCache) {
        statusHolder().debug("Replicated folder '" + directoryInCache + "' doesn't exist: creating.", log);
        if (repoService.mkdirs(directoryInCache)) {
            counter().incrementMkDir();
        } else {
            statusHolder().warn("Unable to create the non-existing folder '" + directoryInCache + "' as part of the " +
                    "replication process.", log);
        }
    }

    /**
     * Pops from the deepest remaining folder up to the base, so children are sealed before their
     * parents.
     */
    private void sealAllUnsealedDirectories(Deque<Directory> directories) {
        while (settings().isDeleteExisting() && !directories.isEmpty()) {
            statusHolder().debug("Delete is enabled for the remote folder replication of '" +
                    replicationRoot() + "': sealing root folder.", log);
            sealLastParentDirectory(directories);
        }
    }

    private void sealLastParentDirectory(Deque<Directory> directories) {
        Directory directoryToSeal = directories.removeLast();
        List<String> directoryLocalChildren = getChildrenRemovedFromRemoteInstance(directoryToSeal);
        for (String child : directoryLocalChildren) {
            removeDirectoryChild(directoryToSeal, child);
        }
    }

    /**
     * Set difference of local cache children minus names seen remotely, e.g. local [a, b, c] and
     * remote [a, c] give [b]. removeAll alters the list returned by getChildrenNames.
     */
    private List<String> getChildrenRemovedFromRemoteInstance(Directory directoryToSeal) {
        List<String> directoryLocalChildren = repoService.getChildrenNames(directoryToSeal.repoPath);
        directoryLocalChildren.removeAll(directoryToSeal.childrenNames);
        return directoryLocalChildren;
    }

    /**
     * Each leftover child must pass the user plugin's DELETE check. The delete counter rises only
     * when the undeploy reports no error, but its messages are merged either way.
     */
    private void removeDirectoryChild(Directory directoryToSeal, String child) {
        statusHolder().debug("The child '" + child + "' of the sealed folder '" + directoryToSeal.repoPath + "' doesn't " +
                "existing remotely: removing.", log);
        RepoPath childToRemove = InternalRepoPathFactory.create(directoryToSeal.repoPath, child);
        statusHolder().status("Removing item '" + childToRemove + "'.", log);

        ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
        if (ReplicationUtils.isAllowedByUserPlugin(childToRemove, targetInfo, ReplicationEventType.DELETE)) {
            BasicStatusHolder undeploy = repoService.undeploy(childToRemove);
            if (!undeploy.isError()) {
                counter().incrementDelete();
            }
            statusHolder().merge(undeploy);
        }
    }


    /**
     * Does nothing unless include-properties is set and the user plugin allows PROPERTY_CHANGE for
     * the cache path; otherwise it submits a properties worker.
     */
    protected void replicateItemPropertiesIfEnabled(FileListElement fileListElement, RepoPath repoPathAtCache)
    throws InterruptedException {
        if (settings().isIncludeProperties()) {
            ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
            if (ReplicationUtils.isAllowedByUserPlugin(repoPathAtCache, targetInfo,
                    ReplicationEventType.PROPERTY_CHANGE)) {
                statusHolder().debug("Property replication is enabled for the remote folder replication of '" +
                        replicationRoot() + "': submitting a properties worker for '" + repoPathAtCache + "'.", log);
                RemoteReplicationPropertiesRunnable
                        propertiesRunnable = new RemoteReplicationPropertiesRunnable(context(), fileListElement,
                        repoPathAtCache);
                doPropertiesReplication(propertiesRunnable);
            }
        }
    }

    protected void doPropertiesReplication(RemoteReplicationPropertiesRunnable propertiesRunnable)
            throws InterruptedException {
        consumers.submit(propertiesRunnable);
    }

    /**
     * Reports false, with a warning, when the path's key has no local or cached repository
     * descriptor. Otherwise the answer comes from CacheExpiry for that repository type, key and
     * path.
     */
    public static boolean isLocalGenerated(
            ReplicationContext<RemoteReplicationSettings> context, RepoPath repoPathAtCache) {
        InternalRepositoryService 
            internalRepositoryService = context.artifactoryContext.beanForType(InternalRepositoryService.class);
        CacheExpiry cacheExpiry = context.artifactoryContext.beanForType(CacheExpiry.class);
        RepoDescriptor descriptor = internalRepositoryService.localOrCachedRepoDescriptorByKey(repoPathAtCache.getRepoKey());

        if (descriptor == null) {
            log.warn("event skipped due to null descriptor");
            return false;
        }

        boolean localGenerated = cacheExpiry.isLocalGenerated(
                descriptor.getType(), descriptor.getKey(), repoPathAtCache.getPath());
        log.trace("Replication candidate '{}' is local generated: {}", repoPathAtCache, localGenerated);

        return localGenerated;
    }

    /**
     * Looks up the remote replication config by the settings' repo key in the central config. With
     * no such config the event is skipped by returning false; otherwise the configured prefix is
     * compared with the settings' path.
     */
    public static boolean isPathPrefixMatch(
            ReplicationContext<RemoteReplicationSettings> replicationContext) {

        MutableCentralConfigDescriptor mutableDescriptor =
                InternalContextHelper.get().getCentralConfig().getMutableDescriptor();

        RemoteReplicationDescriptor descriptor
                = mutableDescriptor.getRemoteReplication(replicationContext.settings.getRepoPath().getRepoKey());

        if (descriptor == null) {
            log.warn("event skipped due to null remote replication descriptor , repo key : " +
                    replicationContext.settings.getRepoPath().getRepoKey());
            return false;
        }

        String pathPrefix = descriptor.getPathPrefix();
        String replicationFilePath = replicationContext.settings.getRepoPath().getPath();

        return isPathPrefixMatch(pathPrefix, replicationFilePath);
    }

    /**
     * Only the prefix has its slashes trimmed. A blank prefix or an exact match gives true, e.g.
     * prefix "/a/b/" becomes "a/b" and matches "a/b".
     */
    public static Boolean isPathPrefixMatch(String pathPrefix, String filePath) {

        pathPrefix = PathUtils.trimSlashes(pathPrefix);

        // no path prefix, every path match
        if (!StringUtils.isBlank(pathPrefix) && !pathPrefix.equals(filePath)) {
            // filePath is longer than the prefix here, so the index is in range; "a/b/c" matches,
            // while "a/bc" does not because the next character isn't '/'.
            return (filePath.startsWith(pathPrefix) && filePath.charAt(pathPrefix.length()) == '/');
        }

        return true;
    }
}
