/*
 * Pushes a full replication of a local repository path to a target by walking a tree of local
 * items built from the repository service's children lookup. When no remote file list is
 * available, every local file and empty folder under the configured path is submitted as a create
 * operation. When a list is available, the streamed remote entries are matched against the local
 * tree; each file is handed to the existing-file or missing-file handler and then removed from the
 * tree. Local items left unmatched are created when their folders are sealed, and the rootTree
 * field carries the tree between these steps.
 */
package org.talleto.addon.replication.core.push.full;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.talleto.addon.artifact.RepoPathTree;
import org.talleto.addon.artifact.RepoPathTreeImpl;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategyExecutor;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.codehaus.jackson.JsonParser;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the tree-walking strategy of the full push: the inherited flow calls one of the two
 * act methods depending on whether the target returned a file list.
 */
public class TreePushReplication extends PushReplicationFull implements PushReplicationStrategyExecutor {

    private static final Logger log = LoggerFactory.getLogger(TreePushReplication.class);

    /**
     * The walk's root; actOnFiles may replace it with the subtree at the configured path, and
     * later matching and sealing read this field.
     */
    private RepoPathTree rootTree;

    public TreePushReplication(ReplicationContext<PushReplicationSettings> replicationContext) {
        super(replicationContext);
    }

    @Override
    protected void actOnNullFileListParser() throws InterruptedException {
        // Runs when the target returned no file list, so everything found locally under the
        // configured path is pushed as new.
        try {
            rootTree = new RepoPathTreeImpl(settings().getRepoPath().getRepoKey(),
                    ((RepositoryService) repoService)::getChildren, false);
            createChildrenRecursively(settings().getRepoPath(), rootTree);
        } catch (ItemNotFoundRuntimeException e) {
            if (settings().isDeleteExisting()) {
                ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
                //Invoke user plugins if replication is allowed to the target for the delete event as well
                if (ReplicationUtils.isAllowedByUserPlugin(settings().getRepoPath(), targetInfo,
                        ReplicationEventType.DELETE)) {
                    consumers.submit(operation(ReplicationEventType.DELETE, settings().getRepoPath()));
                }
            }
            // Don't fail if requested folder is not found locally
            log.trace("", e);
        }
    }

    /**
     * Walks depth-first. A folder without direct files gets an explicit MKDIR unless it is the
     * repository root; a folder with files has each file created and, with includeProperties, its
     * properties replicated. Subfolders are recursed into either way.
     */
    private void createChildrenRecursively(RepoPath parent, RepoPathTree rootTree) throws InterruptedException {
        Map<String, ItemInfo> allChildren = rootTree.getChildren();
        if (allChildren.isEmpty()) {
            if (!parent.isRoot()) {
                suspendStopWatchAndSubmitRunnable(null, operation(ReplicationEventType.MKDIR, parent));
            }
            Map<String, RepoPathTree> subTrees = rootTree.getSubTrees();
            if (notNullOrEmpty(subTrees)) {
                for (RepoPathTree tree : subTrees.values()) {
                    createChildrenRecursively(tree.getFullPath(), tree);
                }
            }
            return;
        } else { //handle files
            for (ItemInfo childInfo : allChildren.values()) {
                RepoPath realChildRepoPath = childInfo.getRepoPath();
                createChildFile(realChildRepoPath);
            }
            Map<String, RepoPathTree> subTrees = rootTree.getSubTrees();
            if (notNullOrEmpty(subTrees)) {
                for (RepoPathTree tree : subTrees.values()) {
                    createChildrenRecursively(tree.getFullPath(), tree);
                }
            }
            if (settings().isIncludeProperties()) {
                replicatePropertiesIfExists(parent);
            }
        }
    }

    @Override
    protected void actOnFiles(JsonParser fileListParser) throws IOException, InterruptedException {
        // Moves the parser onto the first entry so that readValueAs can read elements one at a
        // time until it returns null.
        fileListParser.nextToken();
        boolean firstElement = true;
        rootTree = new RepoPathTreeImpl(settings().getRepoPath().getRepoKey(),
                ((RepositoryService) repoService)::getChildren, false);
        rootTree.reveal();
        long iterationSleepThresholdMillis = ConstantValues.replicationLocalIterationSleepThresholdMillis.getLong();
        long iterationSleepMillis = ConstantValues.replicationLocalIterationSleepMillis.getLong();

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        FileListElement fileListElement;
        RepoPathTree currentFolderTree = rootTree;
        while ((fileListElement = fileListParser.readValueAs(FileListElement.class)) != null) {
            checkTaskStopOrBreak();
            if (firstElement) {
                // A first entry other than "/" means the list covers a subpath, so the walk is
                // re-rooted at the configured path.
                if (!"/".equals(fileListElement.getUri())) {
                    rootTree = rootTree.add(settings().getRepoPath().getPath(), null);
                    rootTree.reveal();
                    // The target holds the folder but the local side does not, so with
                    // deleteExisting set the remote copy is deleted.
                    if (!repoService.exists(settings().getRepoPath()) && settings().isDeleteExisting()) {
                        statusHolder().debug("Remote folder '" + settings().getRepoPath().getPath()
                                + "' doesn't exist locally: deleting.", log);
                        suspendStopWatchAndSubmitRunnable(stopWatch,
                                operation(ReplicationEventType.DELETE, settings().getRepoPath()));
                    }
                }
                firstElement = false;
            }
            statusHolder().debug("Handling the " + (fileListElement.isFolder() ? "folder" : "file") + " '"
                    + fileListElement.getUri() + "' as part of the replication process of '"
                    + settings().getRepoPath().getRepoKey() + "'.", log);
            // The returned tree becomes the folder context for the next entry, which lets files
            // listed after their folder be looked up among that folder's children.
            currentFolderTree = actOnTree(fileListElement, currentFolderTree, stopWatch);
            fileListParser.nextToken();
            // Throttles long walks: once the running time reaches the threshold, the loop sleeps
            // for the configured pause before continuing.
            if (stopWatch.getTime() >= iterationSleepThresholdMillis) {
                suspendProcess(iterationSleepMillis, stopWatch);
            }
        }
        stopWatch.stop();
        // Seals the last working folder only if nothing is left in it; anything remaining is
        // handled by sealAllRemainingDirectories.
        if (!notNullOrEmpty(currentFolderTree.getChildren()) && !notNullOrEmpty(currentFolderTree.getSubTrees())) {
            currentFolderTree.seal();
        }
        sealAllRemainingDirectories();
    }

    private RepoPathTree actOnTree(FileListElement fileListElement, RepoPathTree folderTree, StopWatch stopWatch)
            throws InterruptedException {
        // An entry outside the current folder ends that folder. Leftover local files are created
        // on sealing with no MKDIR, and folder entries restart from the root.
        if (!isChildOfTree(folderTree, fileListElement.getUri())) {
            if (fileListElement.isFolder()) {
                sealDirectories(folderTree, false);
                folderTree = rootTree;
            } else {
                String folder = PathUtils.getParent(fileListElement.getUri());
                RepoPath fileListItemRepoPath = InternalRepoPathFactory.create(settings().getRepoPath(),
                        StringUtils.removeStart(fileListElement.getUri(), "/"));
                FileInfo fileInfo;
                try {
                    fileInfo = repoService.getFileInfo(fileListItemRepoPath);
                } catch (ItemNotFoundRuntimeException e) {
                    log.trace("", e);
                    //file is defined in the list, but does not exist locally
                    handleNonExistingFileElement(fileListItemRepoPath, stopWatch);
                    return folderTree;
                }
                folderTree = rootTree.add(folder, fileInfo);
            }
        }
        if (fileListElement.isFolder()) {
            // get the last folder after the root tree
            String workingPath = folderTree.getFullPath().getPath();
            // Cuts the working path off the URI to get the part to add. For working path "a/b" and
            // URI "/a/b/c": indexOf gives 1, plus length 3 gives 4, leaving "/c".
            int pathToAdd = fileListElement.getUri().indexOf(workingPath) + workingPath.length();
            RepoPathTree currentFolder = folderTree.add(fileListElement.getUri().substring(pathToAdd), null);
            currentFolder.reveal();
            return currentFolder;
        }

        String fileName = PathUtils.getLastPathElement(fileListElement.getUri());
        // Looks up the file by its last path element among the current folder's local children.
        ItemInfo itemInfo = folderTree.getChildren().get(fileName);
        if (itemInfo != null) {
            handleExistingFileElement((FileInfo) itemInfo, fileListElement, stopWatch);
        } else {
            //file is defined in the list, but does not exist locally
            RepoPath fileListItemRepoPath = InternalRepoPathFactory.create(settings().getRepoPath(),
                    StringUtils.removeStart(fileListElement.getUri(), "/"));
            handleNonExistingFileElement(fileListItemRepoPath, stopWatch);
        }
        // remove handled file entry
        folderTree.remove(fileName);
        return folderTree;
    }

    /**
     * The root contains everything. Otherwise a '/' is appended to both sides so that a sibling
     * with a longer name is not mistaken for a child: for tree "a/b", URI "/a/bc/x" gives
     * "a/bc/x/", which does not start with "a/b/", so it returns false.
     */
    private boolean isChildOfTree(RepoPathTree rootTree, String uri) {
        if (rootTree.getFullPath().isRoot()) {
            return true;
        }
        String possibleChild = StringUtils.removeStart(uri, "/") + '/';
        return possibleChild.startsWith(rootTree.getFullPath().getPath() + '/');
    }

    /**
     * Runs after the whole list is read, with sealLast true, so folders the target never listed
     * also get an MKDIR.
     */
    private void sealAllRemainingDirectories() throws InterruptedException {
        if (notNullOrEmpty(rootTree.getChildren()) || notNullOrEmpty(rootTree.getSubTrees())) {
            sealDirectories(rootTree, true);
        }
    }

    /**
     * An already sealed tree is skipped, which keeps repeated sealing of shared subtrees from
     * resubmitting work.
     */
    private void sealDirectories(RepoPathTree toSeal, boolean sealLast) throws InterruptedException {
        if (toSeal.isSealed()) {
            return;
        }
        if (sealLast && !toSeal.getFullPath().isRoot()) {
            // only when sealing the remaining directories at the end, submit the folder itself
            suspendStopWatchAndSubmitRunnable(null, operation(ReplicationEventType.MKDIR, toSeal.getFullPath()));
        }
        Map<String, ItemInfo> directoryLocalChildren = toSeal.getChildren();
        if (!directoryLocalChildren.isEmpty()) {
            for (ItemInfo child : directoryLocalChildren.values()) {
                RepoPath childRepoPath = child.getRepoPath();
                createChildFile(childRepoPath);
            }
        }

        // Loops until the tree reports no open folders.
        while (toSeal.hasMoreOpenFolders()) {
            sealSubTrees(toSeal, sealLast);
        }
        toSeal.seal();
    }

    private void sealSubTrees(RepoPathTree treeToSeal, boolean sealLast) throws InterruptedException {
        // seal each subtree
        if (notNullOrEmpty(treeToSeal.getSubTrees())) {
            // Iterates over a copy of the subtree values so that changes to the tree during nested
            // sealing do not disturb the loop.
            List<RepoPathTree> subTrees = Lists.newArrayList(treeToSeal.getSubTrees().values());
            for (RepoPathTree subTree : subTrees) {
                sealDirectories(subTree, sealLast);
            }
        }
    }

    /**
     * Treats a null map the same as an empty one, since both mean there is nothing to walk.
     */
    private boolean notNullOrEmpty(Map subTrees) {
        return subTrees != null && !subTrees.isEmpty();
    }

}
