package org.talleto.addon.replication.core.push.full;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.BaseReplicationProducer;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfoResolver;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.PushReplicationRequestExecutor;
import org.talleto.addon.replication.core.push.incremental.PushReplicationStateManager;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.runnable.PushReplicationRunnableFactory;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategyExecutor;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.FolderInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.storage.service.StatsServiceImpl;
import org.talleto.util.HttpUtils;
import org.codehaus.jackson.JsonParser;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushReplicationFull extends BaseReplicationProducer<PushReplicationSettings>
        implements PushReplicationStrategyExecutor {
    private static final Logger log = LoggerFactory.getLogger(PushReplicationFull.class);

    private Long processStartTime;
    private StatsService statsService;

    public PushReplicationFull(ReplicationContext<PushReplicationSettings> context) {
        super(context);
        statsService = context.artifactoryContext.beanForType(StatsServiceImpl.class);
    }

    @Override
    public String getStrategyName() {
        return PushReplicationStrategyExecutor.class.getName();
    }

    @Override
    public ReplicationStrategy getStrategy() {
        return ReplicationStrategy.FULL;
    }

    @Override
    public void execute() {
        run();
    }

    @Override
    protected void resolveTargetInfo() throws IOException {
        int numOfReplication = numOfReplication();
        TargetServerInfoResolver.resolveTargetLicenseInfo(context, numOfReplication, null);
    }

    /**
     * Returns 0 when there are no settings; otherwise the count of active local replications for
     * this repo key, passed on to the license resolution.
     */
    private int numOfReplication() {
        int numOfReplication = 0;
        if (context.settings != null) {
            String repoKey = context.settings.getRepoPath().getRepoKey();
            numOfReplication = context.artifactoryContext.getCentralConfig()
                    .getDescriptor().getTotalNumOfActiveLocalReplication(repoKey);
        }
        return numOfReplication;
    }

    @Override
    protected void validateRepoDescriptor() {
        LocalRepoDescriptor repoDescriptor = repoService.localRepoDescriptorByKey(replicationRoot().getRepoKey());
        replicationService.validateRepoDescriptorForReplication(repoDescriptor, replicationRoot());
    }

    @Override
    protected RemoteRequestExecutor getRemoteRequestExecutor() {
        return new PushReplicationRequestExecutor(settings());
    }

    @Override
    @Nullable
    protected JsonParser getFileListParserFromResponse(CloseableHttpResponse response) throws IOException {
        return getFileListParserFromResponse(HttpUtils.getResponseBody(response), response.getStatusLine());
    }

    @Override
    @Nullable
    protected JsonParser getFileListParserFromResponse(InputStream fileListResponse, StatusLine statusLine)
            throws IOException {
        // 200 yields a parser and 404 yields null. Any other status aborts this replication with
        // an exception naming the repo key and the target URL.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            return JacksonFactory.createJsonParser(fileListResponse);
        } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            // Remote repo path doesn't exist, return null to delete (or not)
            return null;
        } else {
            throw new RuntimeException("Could not retrieve remote file list for repo '"
                    + settings().getRepoPath().getRepoKey() + "' at '" + context().target.instanceUrl + "': "
                    + statusLine);
        }
    }

    @Override
    protected void actOnNullFileListParser() throws InterruptedException {
        // getFolderInfo serves as an existence probe: a missing local root throws
        // ItemNotFoundRuntimeException, which leads to the optional delete.
        try {
            // if the replication root exists, we are actually not a true leaf folder,
            // so we'd want to create all children recursively
            repoService.getFolderInfo(settings().getRepoPath());
            createChildrenRecursively(settings().getRepoPath());
        } catch (ItemNotFoundRuntimeException e) {
            // Really 100% file not found. Can delete if deleteExisting is on
            if (settings().isDeleteExisting()) {
                // Sanity check before running the delete directory task
                ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
                if (ReplicationUtils.isAllowedByUserPlugin(settings().getRepoPath(), targetInfo,
                        ReplicationEventType.DELETE)) {
                    // Submitted without a stop watch, since this path runs outside the timed scan.
                    consumers.submit(operation(ReplicationEventType.DELETE, settings().getRepoPath()));
                }
            }
        }
    }

    @Override
    protected void markReplicationStarted(long startTime) {
        // Recorded before the existence check because the root may be created during this run, and
        // markReplicationEnded then reads this value.
        processStartTime = startTime;
        RepoPath rootToAnnotate = getReplicationRootToAnnotate();
        if (!repoService.exists(rootToAnnotate)) {
            // don't create any folder if it's not already replicated
            return;
        }
        PushReplicationStateManager localReplicationState = PushReplicationStateManager.createAndLoad(
                context().artifactoryContext, context().settings);
        statusHolder().debug("Found existing replication root location at '" + rootToAnnotate +
                "' - marking with replication started property.", log);
        localReplicationState.markStartTime(startTime);
        propertiesAddon.addProperty(rootToAnnotate, null, new Property(localReplicationState.getStartedPropKey()),
                Long.toString(startTime));
    }

    /**
     * Marks the end of the replication
     */
    @Override
    protected void markReplicationEnded() {
        RepoPath rootToAnnotate = getReplicationRootToAnnotate();
        if (!repoService.exists(rootToAnnotate)) {
            // don't create any folder if it's not already replicated
            return;
        }
        PushReplicationStateManager replicationState =
                PushReplicationStateManager.createAndLoad(context.artifactoryContext, context.settings);
        // The end time is taken here, after all operations were submitted, not when they finished.
        long finishTime = System.currentTimeMillis();
        replicationState.markReplicationEnded(finishTime, context.statusHolder);

        // Check if any errors have occurred while the full replication executed (on any deploy/delete),
        // and execute the incremental events accordingly:
        // If errors occurred, and debug option is on - means save all events from process start,
        // otherwise - neglect all error handling and leave current state as is.
        if (!context.counter.hadEventErrors() ||
                !ConstantValues.replicationFullEventLogForceSuccessfulFullTree.getBoolean()) {
            // Skipped only when the run had event errors and the force-successful-full-tree flag
            // is on. In that case the stored events and stats progress are left unchanged.
            replicationState.updateEventsProgress(processStartTime);
            replicationState.updateStatsProgress(processStartTime);
        }
    }

    @Override
    protected void actOnFiles(JsonParser fileListParser) throws IOException, InterruptedException {
        Deque<Directory> directories = new ArrayDeque<>();
        RepoPath latestRemovedParent = null;
        // advance over the wrapping object start
        fileListParser.nextToken();
        boolean fileArrayIsEmpty = true;
        boolean firstElement = true;
        // Both values are read once per listing, so changes to them apply only to later calls.
        long iterationSleepThresholdMillis = ConstantValues.replicationLocalIterationSleepThresholdMillis.getLong();
        long iterationSleepMillis = ConstantValues.replicationLocalIterationSleepMillis.getLong();
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        while (true) {
            FileListElement fileListElement = fileListParser.readValueAs(FileListElement.class);
            if (fileListElement == null) {
                // no more children
                break;
            }
            // Checked before each element is handled, so a stop request takes effect between
            // elements.
            checkTaskStopOrBreak();
            fileArrayIsEmpty = false;
            if (firstElement) {
                // if the first element isn't the root element "/" -> we shouldn't create the root folder
                // as it doesn't exist locally, and must be created explicitly because there are some children
                // in it, but it by itself doesn't exist.
                if (!"/".equals(fileListElement.getUri())) {
                    // The replication root becomes the base of the deque, so top-level items are
                    // recorded as its children. When the first element is "/",
                    // sealDirectoryOrAddChild pushes that element instead, as the first item.
                    directories.add(new Directory(settings().getRepoPath()));
                    // Remote folder that doesn't exist locally and has at least one child - delete
                    if (!repoService.exists(settings().getRepoPath()) && settings().isDeleteExisting()) {
                        statusHolder().debug("Remote folder '" + settings().getRepoPath().getPath() +
                                "' doesn't exist locally: deleting.", log);
                        suspendStopWatchAndSubmitRunnable(stopWatch, operation(
                                ReplicationEventType.DELETE, settings().getRepoPath()));
                        // Marking the root as removed makes the loop skip every following item
                        // under it, since the delete already covers them.
                        latestRemovedParent = settings().getRepoPath();
                    }
                }
                firstElement = false;
            }
            statusHolder().debug(
                    "Handling the " + (fileListElement.isFolder() ? "folder" : "file") + " '" + fileListElement
                            .getUri()
                            + "' as part of the replication process of '" + settings().getRepoPath().getRepoKey() +
                            "'.", log);
            RepoPath fileListItemRepoPath = InternalRepoPathFactory.create(settings().getRepoPath(),
                    StringUtils.removeStart(fileListElement.getUri(), "/"));
            // Descendants of a deleted folder follow it in the list and are skipped, because the
            // folder delete already covers them. The first item outside that folder clears the
            // marker, so later siblings are handled normally.
            if (latestRemovedParent != null) {
                if (isElementChildOfLatestRemovedParent(latestRemovedParent, fileListItemRepoPath)) {
                    continue;
                }
                latestRemovedParent = null;
            }
            // The deque must be updated before the element is handled, so the parent is sealed
            // before work on an unrelated subtree is submitted.
            sealDirectoryOrAddChild(directories, fileListItemRepoPath, fileListElement.isFolder(), stopWatch);
            if (fileListElement.isFolder()) {
                latestRemovedParent = handleFolderElement(latestRemovedParent, fileListElement, stopWatch,
                        fileListItemRepoPath);
            } else {
                handleFileElement(fileListElement, fileListItemRepoPath, stopWatch);
            }

            // readValueAs binds the element at the current token, so the parser is moved on after
            // each element. A null read at the end of the array ends the loop.
            fileListParser.nextToken();

            // Checked once per element, after its operations were submitted, so a single slow
            // element can exceed the threshold before the pause.
            if (stopWatch.getTime() >= iterationSleepThresholdMillis) {
                // throttle the iteration once the threshold has been reached
                suspendProcess(iterationSleepMillis, stopWatch);
            }
        }
        stopWatch.stop();

        // Seals remaining created folders for the explicitly requested sync path
        if (fileArrayIsEmpty) {
            // empty file array means that this path might not really be a leaf folder,
            // if it was, the remote replication API would return the top folder file element. Since it didn't it
            // probably means that the requested sync path doesn't exist at the source repo instance.
            // we can safely delete it (if deleteExisting is on (or just not create it)
            actOnNullFileListParser();
        } else {
            // Directories still open when the list ends are sealed innermost first, so local-only
            // children at every open level are created.
            sealAllRemainingDirectories(directories);
        }
    }

    private void sealAllRemainingDirectories(Deque<Directory> directories) throws InterruptedException {
        while (!directories.isEmpty()) {
            sealLastDirectory(directories);
        }
    }

    /**
     * Replicates the properties of a folder that exists locally, or deletes a folder that doesn't exist locally
     * from the target. Returns the latest removed parent.
     */
    private RepoPath handleFolderElement(RepoPath latestRemovedParent, FileListElement fileListElement,
            StopWatch stopWatch, RepoPath fileListItemRepoPath) throws InterruptedException {
        // A locally existing folder gets at most a property update; folders have no checksum or
        // statistics comparison here.
        try {
            FolderInfo folderInfo = repoService.getFolderInfo(fileListItemRepoPath);
            if (settings().isIncludeProperties()) {
                handleExistingFolderProperties(folderInfo, fileListElement, fileListItemRepoPath, stopWatch);
            }
        } catch (ItemNotFoundRuntimeException e) {
            if (settings().isDeleteExisting()) {
                statusHolder().debug("Remote folder '" + fileListItemRepoPath.getPath() +
                        "' doesn't exist locally: deleting.", log);
                suspendStopWatchAndSubmitRunnable(stopWatch, operation(ReplicationEventType.DELETE,
                        fileListItemRepoPath));
                // The returned marker makes the caller skip this folder's listed descendants.
                latestRemovedParent = fileListItemRepoPath;
            }
        }
        return latestRemovedParent;
    }

    /**
     * The watch is suspended while submitting, so time spent handing work to the consumers does
     * not count toward the throttling threshold. A null watch is accepted for the create paths,
     * which are not timed. A runnable vetoed by a user plugin is dropped without touching the
     * watch.
     */
    void suspendStopWatchAndSubmitRunnable(StopWatch stopWatch, ReplicationRunnable runnable)
            throws InterruptedException {
        ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
        if (ReplicationUtils.isAllowedByUserPlugin(runnable.repoPath(), targetInfo, runnable.type())) {
            // A valid stop watch object
            boolean validStopWatch = stopWatch != null;
            if(validStopWatch) {
                stopWatch.suspend();
            }
            consumers.submit(runnable);
            if(validStopWatch) {
                stopWatch.resume();
            }
        }
    }

    /**
     * True when the item is the removed folder itself or has it as an ancestor. Ancestors are
     * compared as paths, not string prefixes: with "a/b" removed, "a/b/c/d" is skipped but "a/bc"
     * is not.
     */
    private boolean isElementChildOfLatestRemovedParent(RepoPath latestRemovedParent, RepoPath fileListItemRepoPath) {
        // we've removed the parent folder -> continue over all of its children
        RepoPath currentParent = fileListItemRepoPath;
        if (currentParent.equals(latestRemovedParent)) {
            return true;
        }
        while (currentParent != null && !currentParent.isRoot()) {
            // walk up the hierarchy to see if the current file list item is a child of the latest deleted parent
            currentParent = currentParent.getParent();
            if (currentParent != null && currentParent.equals(latestRemovedParent)) {
                return true;
            }
        }
        return false;
    }

    private void handleFileElement(FileListElement fileListElement, RepoPath fileListItemRepoPath, StopWatch stopWatch)
            throws InterruptedException {
        try {
            FileInfo fileInfo = repoService.getFileInfo(fileListItemRepoPath);
            if (fileInfo == null) {
                throw new ItemNotFoundRuntimeException("File not found: " + fileListItemRepoPath);
            }
            // If we succeeded it's an existing file (and not remote ancient folder) => replicate
            handleExistingFileElement(fileInfo, fileListElement, stopWatch);
        } catch (ItemNotFoundRuntimeException e) {
            // file not found locally
            handleNonExistingFileElement(fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * Without deleteExisting, files present only on the target are left in place.
     */
    void handleNonExistingFileElement(RepoPath fileListItemRepoPath, StopWatch stopWatch) throws InterruptedException {
        // file doesn't exist in the local repo, delete it from remote target if override is on
        if (settings().isDeleteExisting()) {
            statusHolder().debug("Remote file '" + fileListItemRepoPath.getPath() +
                    "' doesn't exist locally: deleting.", log);
            suspendStopWatchAndSubmitRunnable(stopWatch,
                    operation(ReplicationEventType.DELETE, fileListItemRepoPath));
        }
    }

    void handleExistingFileElement(FileInfo fileInfo, FileListElement fileListElement, StopWatch stopWatch)
            throws InterruptedException {
        RepoPath fileListItemRepoPath = fileInfo.getRepoPath();
        // The deploy is submitted before the property and stats events for the same path.
        if (fileChanged(fileInfo, fileListElement)) {
            replicateFile(fileListItemRepoPath, stopWatch);
        }
        if (settings().isIncludeProperties()) {
            handleExistingFileProperties(fileInfo, fileListElement, fileListItemRepoPath, stopWatch);
        }
        if (settings().isIncludeStatistics()) {
            handleExistingItemStatistics(fileInfo, fileListElement, fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * Sha2 decides only when both sides have a non-blank value. If either side is blank, the sha1
     * values are compared instead, so a source without sha256 is still compared.
     */
    private boolean fileChanged(FileInfo fileInfo, FileListElement fileListElement) {
        if (StringUtils.isNotBlank(fileInfo.getSha2()) && StringUtils.isNotBlank(fileListElement.getSha2())) {
            //If we have sha256 checksums on both ends we must use sha256 for the comparison
            return !fileInfo.getSha2().equals(fileListElement.getSha2());
        }
        //We can use sha1 checksums for comparison
        return !fileInfo.getSha1().equals(fileListElement.getSha1());
    }

    private void replicateFile(RepoPath fileListItemRepoPath, StopWatch stopWatch) throws InterruptedException {
        statusHolder().debug("Replicating file '" + fileListItemRepoPath +
                "' as part of the replication process of '" +
                settings().getRepoPath().getRepoKey() + "': submitting file deployment  worker.", log);
        suspendStopWatchAndSubmitRunnable(stopWatch, operation(ReplicationEventType.DEPLOY, fileListItemRepoPath));
    }

    private void handleExistingFileProperties(FileInfo fileInfo, FileListElement fileListElement,
            RepoPath fileListItemRepoPath, StopWatch stopWatch) throws InterruptedException {
        // For files, a content change alone forces property replication, whatever the property
        // timestamps say.
        if (fileChanged(fileInfo, fileListElement) || isPropertyChange(fileInfo, fileListElement)) {
            // replicate properties if the file or its properties have changed
            replicateProperties(fileListItemRepoPath, stopWatch);
        }
    }

    private void handleExistingFolderProperties(FolderInfo folderInfo, FileListElement fileListElement,
            RepoPath fileListItemRepoPath, StopWatch stopWatch) throws InterruptedException {
        if (isPropertyChange(folderInfo, fileListElement)) {
            // only if the folder properties have changed we need to replicate properties
            replicateProperties(fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * Returns whether the item's properties should be replicated to the remote target
     */
    private boolean isPropertyChange(ItemInfo itemInfo, FileListElement fileListElement) {
        // Check if remote properties timestamp is newer than local properties timestamp
        Map<String, String> mdTimestamps = fileListElement.getMdTimestamps();
        boolean remoteHasProperties = mdTimestamps != null && mdTimestamps.containsKey("properties");
        Properties properties = ReplicationUtils.filterRootRepoProperties(propertiesService.getProperties(itemInfo));
        // Count only local props that are not the replicated and checksum only props.
        boolean localHasProperties = !properties.isEmpty();
        boolean updateProperties = isUpdateProperties(mdTimestamps, itemInfo, remoteHasProperties, localHasProperties);
        boolean deleteAllProperties = isDeleteAllProperties(remoteHasProperties, localHasProperties);
        // The two checks never both hold: one needs local properties, the other needs none.
        return updateProperties || deleteAllProperties;
    }

    private boolean isUpdateProperties(Map<String, String> mdTimestamps, ItemInfo itemInfo,
            boolean remoteHasProperties, boolean localHasProperties) {
        if (!remoteHasProperties && localHasProperties) {
            // local has replicable properties but remote doesn't -> replicate
            return true;
        }
        if (remoteHasProperties && localHasProperties) {
            // Both have properties - compare timestamps
            long remotePropsLastModified = RestUtils.fromIsoDateString(mdTimestamps.get("properties"));
            ItemMetaInfo itemMetaInfo = repoService.getItemMetaInfo(itemInfo);
            // Only strictly newer local properties replicate. Equal timestamps or missing meta
            // info leave the remote unchanged.
            return itemMetaInfo != null && itemMetaInfo.getPropsModified() > remotePropsLastModified;
        }
        return false;
    }

    private boolean isDeleteAllProperties(boolean remoteHasProperties, boolean localHasProperties) {
        // if the local path has no properties and deleteExisting is on, we should clean all
        // existing remote properties (but only if remote side has properties)
        return !localHasProperties && settings().isDeleteExisting() && remoteHasProperties;
    }

    private void replicateProperties(RepoPath itemRepoPath, StopWatch stopWatch) throws InterruptedException {
        suspendStopWatchAndSubmitRunnable(stopWatch,
                operation(ReplicationEventType.PROPERTY_CHANGE, itemRepoPath));
    }

    private void handleExistingItemStatistics(FileInfo fileInfo, FileListElement fileListElement,
            RepoPath fileListItemRepoPath, StopWatch stopWatch) throws InterruptedException {
        if (isStatisticsChange(fileInfo, fileListElement)) {
            replicateStatistics(fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * Returns true if the artifactory stats timestamp of remote version is older
     * than one in current context
     */
    private boolean isStatisticsChange(FileInfo fileInfo, FileListElement fileListElement) {
        String timestampIso = fileListElement.getMdTimestamps() == null ? null : fileListElement.getMdTimestamps()
                .get("artifactory.stats");
        // A missing remote stats timestamp counts as -1, and so do missing local stats. Local
        // stats with any last-download time of 0 or more therefore replicate when the remote has
        // no timestamp. With no local stats nothing is sent, since -1 > -1 is false.
        long timestamp = timestampIso == null ? -1 : RestUtils.fromIsoDateString(timestampIso);
        StatsInfo stats = statsService.getStats(fileInfo);
        long statsLastUpdated = stats == null ? -1 :
                Long.max(stats.getLastDownloaded(), stats.getRemoteLastDownloaded());
        return statsLastUpdated > timestamp;
    }

    private void replicateStatistics(RepoPath itemRepoPath, StopWatch stopWatch) throws InterruptedException {
        suspendStopWatchAndSubmitRunnable(stopWatch, operation(ReplicationEventType.STATS_CHANGE, itemRepoPath));
    }


    /**
     * Stopping and resetting makes the threshold measure time since the last sleep, not since the
     * scan began. The reset is also required because a stopped commons-lang StopWatch cannot be
     * started again without it. For example, with a 1000 ms threshold and a 100 ms sleep, the loop
     * pauses 100 ms after each 1000 ms of timed scanning.
     */
    void suspendProcess(long iterationSleepMillis, StopWatch stopWatch) throws InterruptedException {
        // Pause debug info gathering during sleep, and report the sleep
        stopWatch.stop();
        stopWatch.reset();
        statusHolder().debug("Sleeping for " + iterationSleepMillis + " millis", log);
        Thread.sleep(iterationSleepMillis);
        stopWatch.start();
    }

    /**
     * Takes care of the directories data structure which is very important in adhering to the JSON structure
     */
    private void sealDirectoryOrAddChild(Deque<Directory> directories, RepoPath fileListItemRepoPath, boolean folder,
            StopWatch stopWatch) throws InterruptedException {
        // If the directories deque is empty it is the first item, so if a folder is the first item, no changes are
        // necessary
        if (directories.isEmpty()) {
            // This branch is reached only when the listing starts with "/", because otherwise the
            // root was already pushed.
            directories.add(new Directory(fileListItemRepoPath));
            return;
        }

        // If the temp directories stack isn't empty
        // If this current file item isn't a child of the current temp directory
        // it means the temp dir should be sealed and created (the sealing stage makes sure this item isn't a child of
        // another parent further up the hierarchy),
        // but if it isn't a directory then the last deque element will be that file element,
        // so just add it as a child and move one.
        while (!directories.getLast().isChildOfItem(fileListItemRepoPath)) {
            statusHolder().debug("Currently handled item '" + fileListItemRepoPath +
                    "' isn't a child of the last handled parent folder '" + directories.getLast().repoPath +
                    "': sealing '" + directories.getLast().repoPath + "'.", log);
            // Sealing may submit many create operations, so it is kept out of the timed work just
            // like a single submission.
            stopWatch.suspend();
            sealLastDirectory(directories);
            stopWatch.resume();
        }
        // The item's name is recorded in its parent for the later seal. A folder is then pushed,
        // so its own children attach to it.
        directories.getLast().addChildName(PathUtils.getFileName(fileListItemRepoPath.getPath()
        ));
        if (folder) {
            directories.addLast(new Directory(fileListItemRepoPath));
        }
    }

    private void sealLastDirectory(Deque<Directory> directories) throws InterruptedException {
        // Sealing compares the folder's local children with the names collected from the listing.
        // Any local child whose name never appeared is missing at the target and is created; a
        // folder is created with its whole subtree.
        Directory directoryToSeal = directories.removeLast();
        List<ItemInfo> directoryLocalChildren = repoService.getChildren(directoryToSeal.repoPath);
        for (ItemInfo child : directoryLocalChildren) {
            RepoPath childRepoPath = child.getRepoPath();
            if (childExistLocallyButNotRemote(directoryToSeal, child)) {
                if (child.isFolder()) {
                    createChildrenRecursively(childRepoPath);
                } else {
                    createChildFile(childRepoPath);
                }
            }
        }
    }

    private boolean childExistLocallyButNotRemote(Directory directoryToSeal, ItemInfo child) {
        // Matching is by name only, so a local file and a remote folder with the same name count
        // as present and are not recreated.
        return !directoryToSeal.childrenNames.contains(child.getName());
    }

    private void createChildrenRecursively(RepoPath parent) throws InterruptedException {
        // This child folder doesn't exist at the target. create it: create all of its children deeply (bottom up)
        List<ItemInfo> childrenToCreate = repoService.getChildren(parent);
        // A folder with children gets no mkdir; deploying the children creates it at the target.
        if (childrenToCreate.isEmpty()) {
            // an empty folder must be created with an explicit mkdir, unless it is the repository root
            if (!parent.isRoot()) {
                suspendStopWatchAndSubmitRunnable(null, operation(ReplicationEventType.MKDIR, parent));
            }
            return;
        }

        for (ItemInfo childInfo : childrenToCreate) {
            createChildItem(childInfo);
        }

        if (settings().isIncludeProperties()) {
            // replicate explicit properties only after all create requests have been sent
            // replicate properties only if file has properties
            replicatePropertiesIfExists(parent);
        }
    }

    private void createChildItem(ItemInfo childInfo) throws InterruptedException {
        RepoPath childRepoPath = childInfo.getRepoPath();
        if (childInfo.isFolder()) {
            // folders are created through their children (or an explicit mkdir when empty)
            createChildrenRecursively(childRepoPath);
        } else {
            createChildFile(childRepoPath);
        }
    }

    void createChildFile(RepoPath childRepoPath) throws InterruptedException {
        // submit the file deployment, then its properties and statistics
        suspendStopWatchAndSubmitRunnable(null, operation(ReplicationEventType.DEPLOY, childRepoPath));
        if (settings().isIncludeProperties()) {
            replicatePropertiesIfExists(childRepoPath);
        }
        if (settings().isIncludeStatistics()) {
            replicateStatisticsIfExists(childRepoPath);
        }
    }

    void replicatePropertiesIfExists(RepoPath repoPath) throws InterruptedException {
        if (propertiesService.hasProperties(repoPath)) {
            replicateProperties(repoPath, null);
        }
    }

    private void replicateStatisticsIfExists(RepoPath childRepoPath) throws InterruptedException {
        // Stats are sent only when the local stats service has an entry for the file.
        if (statsService.getStats(childRepoPath) != null) {
            replicateStatistics(childRepoPath, null);
        }
    }

    /**
     * Every operation built here is tagged with the FULL push strategy. The same builder serves
     * deploy, delete, mkdir, property and stats events.
     */
    ReplicationRunnable operation(ReplicationEventType type, RepoPath repoPath) {
        ReplicationTaskInfo replicationTaskInfo = new ReplicationTaskInfo(type, repoPath, -1, false);
        PushOperationContext operationContext = new PushOperationContext(replicationTaskInfo, repoPath,
                PushReplicationStrategy.FULL);
        return PushReplicationRunnableFactory.newRunnable(type, context(), operationContext);
    }
}
