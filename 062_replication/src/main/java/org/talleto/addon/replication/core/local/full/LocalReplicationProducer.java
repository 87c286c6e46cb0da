package org.talleto.addon.replication.core.local.full;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.BaseReplicationProducer;
import org.talleto.addon.replication.core.EventType;
import org.talleto.addon.replication.core.ReplicationRunnable;
import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.context.LocalOperationContext;
import org.talleto.addon.replication.core.context.LocalReplicationRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfoResolver;
import org.talleto.addon.replication.core.local.runnable.LocalReplicationRunnableFactory;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.api.rest.artifact.FileListElement;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.rest.common.util.RestUtils;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.fs.service.ItemMetaInfo;
import org.talleto.storage.fs.service.StatsService;
import org.talleto.storage.service.StatsServiceImpl;
import org.talleto.util.HttpUtils;
import org.codehaus.jackson.JsonParser;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local replication job producer.
 *
 * @see BaseReplicationProducer
 */
public class LocalReplicationProducer extends BaseReplicationProducer<LocalReplicationSettings> {

    private static final Logger log = LoggerFactory.getLogger(LocalReplicationProducer.class);

    /**
     * Start time of this run, set by markReplicationStarted and compared in
     * getUpdatedReplicationResult; null before the start mark.
     */
    private Long processStartTime;
    /**
     * Set in markReplicationStarted and reused when marking the end, so both marks build the same
     * property suffix.
     */
    private boolean isMultiPushReplication;
    private boolean isHaLicensed;

    private StatsService statsService;

    /**
     * Create a local replication producer.
     *
     * @param context The replication context
     */
    LocalReplicationProducer(ReplicationContext<LocalReplicationSettings> context) {
        super(context);
        statsService = context.artifactoryContext.beanForType(StatsServiceImpl.class);
    }

    /**
     * Resolve the target license information, based on the number of active local replications of the
     * repository, and store it in the replication context.
     */
    @Override
    protected void resolveTargetInfo() throws IOException {
        int numOfReplication = numOfReplication();
        TargetServerInfoResolver.resolveTargetLicenseInfo(context, numOfReplication);
    }

    /**
     * Zero when no settings are present.
     */
    private int numOfReplication() {
        int numOfReplication = 0;
        if (context.settings != null) {
            String repoKey = context.settings.getRepoPath().getRepoKey();
            numOfReplication = context.artifactoryContext.getCentralConfig().getDescriptor().
                    getTotalNumOfActiveLocalReplication(repoKey);
        }
        return numOfReplication;
    }

    /**
     * Validate the descriptor of the local repository of the replication root for replication.
     */
    @Override
    protected void validateRepoDescriptor() {
        LocalRepoDescriptor repoDescriptor = repoService.localRepoDescriptorByKey(replicationRoot().getRepoKey());
        replicationService.validateRepoDescriptorForReplication(repoDescriptor, replicationRoot());
    }

    @Override
    protected ReplicationContext.RemoteRequestExecutor getRemoteRequestExecutor() throws IOException {
        return new LocalReplicationRequestExecutor(settings());
    }

    @Override
    @Nullable
    protected JsonParser getFileListParserFromResponse(CloseableHttpResponse response) throws IOException {
        // Any status other than 200 or 404 aborts the listing with a RuntimeException.
        int responseStatus = response.getStatusLine().getStatusCode();
        if (responseStatus == HttpStatus.SC_OK) {
            return JacksonFactory.createJsonParser(HttpUtils.getResponseBody(response));
        } else if (responseStatus == HttpStatus.SC_NOT_FOUND) {
            //Not found might be a correct scenario: the local repository that we want to replicate might not exist
            //yet on the remote machine
            return null;
        } else {
            throw new RuntimeException("Could not retrieve remote file list for repo '"
                    + settings().getRepoPath().getRepoKey() + "' at '" + context().target.instanceUrl
                    + "': " + response.getStatusLine());
        }
    }

    /**
     * Reached when the remote repo is missing or lists nothing: a locally existing root is created
     * in full, a locally missing root is deleted remotely only with deleteExisting.
     */
    @Override
    protected void actOnNullFileListParser() throws InterruptedException {
        //Remote repository doesn't exist
        //Check whether the remote replication root needs to be created
        if (repoService.exists(settings().getRepoPath())) {
            //The replication root needs to be replicated: create the root remotely, deal with children recursively
            createChildrenRecursively(settings().getRepoPath());
        } else if (settings().isDeleteExisting()) {
            //Repo doesn't exist locally, delete the repo remotely.
            ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
            if (replicationService.shouldReplicate(settings().getRepoPath(), targetInfo, EventType.DELETE)) {
                consumers.submit(operation(EventType.DELETE, settings().getRepoPath()));
            }
        }
    }

    /**
     * Mark the replicationRootToAnnotate with the ended flag.
     */
    @Override
    protected void markReplicationEnded() {
        RepoPath rootToAnnotate = getReplicationRootToAnnotate();
        if (!repoService.exists(rootToAnnotate)){
            return;
        }
        statusHolder().debug("Found existing replication root location at '" + rootToAnnotate
                + "' - marking with replication ended property.", log);
        Long finishTime = System.currentTimeMillis();
        String result;
        String prevStatus;
        String prevEndTime;
        String repoKey = rootToAnnotate.getRepoKey();
        // Previous values are read before the new ones are written, so the result comparison sees
        // the earlier run's values.
        Map<RepoPath, Properties> props = getPrevProps();
        String uniqueUrl = getUrlToConcat();
        prevStatus = getPropsValue(props, rootToAnnotate, uniqueUrl + ".result");
        prevEndTime = getPropsValue(props, rootToAnnotate, uniqueUrl + ".finished");
        result = getUpdatedReplicationResult(prevEndTime, prevStatus);
        propertiesAddon.addProperty(rootToAnnotate, null, getReplicationProperty(repoKey, uniqueUrl + ".finished"),
                Long.toString(finishTime));
        propertiesAddon.addProperty(rootToAnnotate, null, getReplicationProperty(repoKey, uniqueUrl + ".result"),
                result);
    }

    /**
     * Keeps an earlier non-"ok" result when that run finished after this run started, so a failure
     * recorded under the same property during this run is not overwritten by this run's own
     * status. Example: processStartTime 1000, previous non-ok result finished at 1500 keeps that
     * result; finished at 900 gives this run's status.
     */
    private String getUpdatedReplicationResult(String prevEndTime, String prevStatus) {
        Long prevEndTimeLong;
        String result = getReplicationResultStatus();
        if (prevStatus.length() > 0) {
            prevEndTimeLong = Long.parseLong(prevEndTime);
            if (!prevStatus.equals("ok")) {
                // processStartTime is unboxed here, so markReplicationStarted must have run
                // earlier on this producer.
                if (prevEndTimeLong > processStartTime) {
                    result = prevStatus;
                }
            }
        }
        return result;
    }

    /**
     * Mark the replicationRootToAnnotate with the started flag.
     *
     * @param startTime This run's start time
     */
    @Override
    protected void markReplicationStarted(long startTime) {
        // Stored before the existence check, so the end mark can compare against it even when the
        // root is absent.
        processStartTime = startTime;
        RepoPath rootToAnnotate = getReplicationRootToAnnotate();
        if (!repoService.exists(rootToAnnotate)){
            return;
        }
        AddonsManager addonsManager = InternalContextHelper.get().beanForType(AddonsManager.class);
        isHaLicensed = addonsManager.isHaLicensed();
        isMultiPushReplication = isMultiPushReplication(rootToAnnotate);
        String uniqueUrl = getUrlToConcat();
        String prevStartTime;
        String prevEndTime;
        Map<RepoPath, Properties> props = getPrevProps();
        prevStartTime = getPropsValue(props, rootToAnnotate, uniqueUrl + ".started");
        prevEndTime = getPropsValue(props, rootToAnnotate, uniqueUrl +".finished");
        startTime = getUpdateReplicationStartTime(startTime, prevStartTime, prevEndTime);
        statusHolder().debug("Found existing replication root location at '" + rootToAnnotate
                + "' - marking with replication started property.", log);
        propertiesAddon.addProperty(rootToAnnotate, null,
                getReplicationProperty(rootToAnnotate.getRepoKey(), uniqueUrl + ".started"),
                Long.toString(startTime));
    }

    private String getUrlToConcat() {
        String uniqueUrl;
        // Both flags are set only in markReplicationStarted, after its existence check; until then
        // they are false and the suffix is empty.
        if (isHaLicensed && isMultiPushReplication) {
            uniqueUrl = (context().settings.getUrl())
                    .replaceAll("^(http|https)://", "_").replaceAll("/|:", "_");
        } else {
            uniqueUrl = "";
        }
        return uniqueUrl;
    }

    /**
     * More than one active local replication of the repository counts as multi-push.
     */
    private boolean isMultiPushReplication(RepoPath rootToAnnotate) {
        CentralConfigDescriptor configDescriptor = context().artifactoryContext.getCentralConfig().getDescriptor();
        if (configDescriptor.getTotalNumOfActiveLocalReplication(rootToAnnotate.getRepoKey()) > 1) {
            return true;
        }
        return false;
    }


    /**
     * If the previous run started before this one and had not finished by this start time, its
     * earlier start is kept, so the started property spans the overlapping runs. A missing
     * finished value counts as still running (end taken as startTime + 1). Examples: previous
     * start 1000, end 5000, start 3000 gives 1000; previous start 1000, no end, start 3000 gives
     * 1000; previous start 1000, end 2000, start 3000 gives 3000.
     */
    private long getUpdateReplicationStartTime(long startTime, String prevStartTime, String prevEndTime) {
        Long prevStartTimeLong;
        Long prevEndTimeLong;
        if (prevStartTime.length() > 0) {
            prevStartTimeLong = Long.parseLong(prevStartTime);
            if (prevEndTime.length() > 0) {
                prevEndTimeLong = Long.parseLong(prevEndTime);
            }
            else {
                prevEndTimeLong = startTime + 1;
            }
            if (startTime > prevStartTimeLong && startTime < prevEndTimeLong) {
                startTime = prevStartTimeLong;
            }
        }
        return startTime;
    }


    private Map<RepoPath, Properties> getPrevProps() {
        Set<RepoPath> repoPathSet = new HashSet<>();
        repoPathSet.add(replicationRoot());
        Map<RepoPath, Properties> repoPropsMap = propertiesAddon.getProperties(repoPathSet);
        return repoPropsMap;
    }

    /**
     * Returns "" when the property is absent; when several values are stored, the last one the set
     * yields is returned. Values are read from the replication root's properties under the name
     * "artifactory.replication." + repoKey + suffix.
     */
    private String getPropsValue(Map<RepoPath, Properties> repoPropsMap, RepoPath rootToAnnotate,
            String propertySuffix) {
        String prevValue = "";
        Set<String> lastStartTimeSet = repoPropsMap.get(replicationRoot())
                .get("artifactory.replication." + rootToAnnotate.getRepoKey() + propertySuffix);
        if (lastStartTimeSet != null) {
            for (String aLastStartTimeSet : lastStartTimeSet) {
                prevValue = aLastStartTimeSet;
            }
        } else {
            return prevValue;
        }
        return prevValue;
    }

    /**
     * Handling the remote file list in a streamed manner where the file list is in this format:
     * <pre><code>
     * {
     * "uri" : "/Path/to/repo/dir",
     * "files" :
     * [
     * {
     * "path" : "/Path/to/repo",
     * "lastModified" : "2012-08-01T01:33:23.000Z",
     * "sha1" : "a845900c5cf89f669b0a44f6c22e310f962405d5",
     * "md5" : "14d826f9c724de75be47d6591f02755b",
     * "size": 1024
     * },
     * {
     * "path" : "/Path/to/Subdir",
     * "isFolder" : "true"
     * },
     * {
     * "path" : "/Path/to/Subdir/Child",
     * "lastModified" : "2012-08-01T01:33:23.000Z",
     * "sha1" : "14d826f9c724de75be47d6591f02755b",
     * "md5" : "a845900c5cf89f669b0a44f6c22e310f962405d5",
     * "size": 1024
     * }
     * ]
     * }
     * </code></pre>
     *
     * The algorithm goes like:
     * 1. Add the first "folder" to the directory stack - the folder whose children we are handling.
     * 2. For each FileListElement:
     * - If element is a "file" -> handle according to parent's name
     * - If element is a "folder" -> add the "folder" to the directory stack
     * - If element is a child of the latest folder in the stack -> handle according to parent's name
     * - Otherwise -> seal the last folder ->
     * the "seal" operation means that any child which exists locally but is missing in the remote
     * should be created remotely
     * - Elements under the latest remotely deleted folder are skipped.
     *
     * @param fileListParser A streamed json parser able to read a FileListElement array.
     */
    @Override
    protected void actOnFiles(JsonParser fileListParser) throws IOException, InterruptedException {
        //The stack representing a directory structure currently being handled by the current repo
        //Each directory in the stack is actually the currently handled remote directory,
        // and the line of its parents
        Deque<Directory> directories = new ArrayDeque<Directory>();
        // Set after a remote delete is submitted; every following element at or under it is
        // skipped, which relies on the listing giving a folder's descendants right after the
        // folder.
        RepoPath latestRemovedParent = null;
        //First parse to the first token - should be start of object, start of repo path
        fileListParser.nextToken();
        //Read the first file-list element (and the encompassing object)
        FileListElement fileListElement =null;
        // Stays true when the array holds no elements; that case is then handled as if the remote
        // repo were missing.
        boolean fileArrayIsEmpty = true;
        boolean firstElement = true;
        // The stop-watch measures time spent reading and comparing elements only; once it reaches
        // the threshold the loop sleeps iterationSleepMillis and the count restarts from zero.
        // Example: threshold 2000 and sleep 100 give a 100 ms pause after about every 2 s of work.
        long iterationSleepThresholdMillis = ConstantValues.replicationLocalIterationSleepThresholdMillis.getLong();
        long iterationSleepMillis = ConstantValues.replicationLocalIterationSleepMillis.getLong();
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        while ((fileListElement = fileListParser.readValueAs(FileListElement.class)) != null) {
            checkTaskStopOrBreak();
            fileArrayIsEmpty = false;
            if (firstElement) {
                // When the listing doesn't start at "/", the replication root is pushed as the
                // bottom directory, so it is sealed last and its local children missing remotely
                // are created.
                if (!"/".equals(fileListElement.getUri())) {
                    //The root folder is not the replication root - add the replication root
                    directories.add(new Directory(settings().getRepoPath()));
                    if (!repoService.exists(settings().getRepoPath())) {
                        if (settings().isDeleteExisting()) {
                            statusHolder().debug(
                                    "Remote folder '" + settings().getRepoPath().getPath()
                                            + "' doesn't exist locally: deleting.", log);
                            suspendStopWatchAndSubmitRunnable(stopWatch,
                                    operation(EventType.DELETE, settings().getRepoPath()));
                            // Marked as removed so all listed elements beneath it are skipped
                            // instead of being deleted one by one.
                            latestRemovedParent = settings().getRepoPath();
                        }
                    }
                }
                firstElement = false;
            }
            statusHolder().debug("Handling the " +
                    (fileListElement.isFolder() ? "folder" : "file") + " '" + fileListElement.getUri() +
                    "' as part of the replication process of '" + settings().getRepoPath().getRepoKey() + "'.", log);
            //Create the current item's repo path
            RepoPath fileListItemRepoPath = InternalRepoPathFactory.create(settings().getRepoPath(),
                    StringUtils.removeStart(fileListElement.getUri(), "/"));
            if (latestRemovedParent != null) {
                if (isElementChildOfLatestRemovedParent(latestRemovedParent, fileListItemRepoPath)) {
                    continue;
                } else {
                    // The listing has left the removed subtree; later elements are handled
                    // normally.
                    latestRemovedParent = null;
                }
            }
            // Sealing runs before the element is handled, so directories the listing has moved
            // past are completed first and the element's name is recorded in its parent before
            // that parent can be sealed.
            sealDirectoryOrAddChild(directories, fileListItemRepoPath, fileListElement.isFolder(), stopWatch);
            if (fileListElement.isFolder()) {
                // A folder deleted remotely becomes the new skip point; otherwise
                // latestRemovedParent stays null, as it is always null at this point.
                latestRemovedParent = handleFolderElement(latestRemovedParent, fileListElement, stopWatch, fileListItemRepoPath);
            } else {
                handleFileElement(fileListElement, fileListItemRepoPath, stopWatch);
            }
            //Read the next file-list element (and the encompassing object)
            fileListParser.nextToken();

            if (stopWatch.getTime() >= iterationSleepThresholdMillis) {
                suspendProcess(iterationSleepMillis, stopWatch);
            }
        }
        stopWatch.stop();
        if (fileArrayIsEmpty) {
            //No file list elements were read
            actOnNullFileListParser();
        } else {
            //If we reached this point it means the service returned a valid json so we can continue with handling
            // all remaining directories left in the memory stack.
            sealAllRemainingDirectories(directories);
        }
    }

    /**
     * Pops from the top, so the deepest directory is sealed first and the replication root last.
     */
    private void sealAllRemainingDirectories(Deque<Directory> directories) throws InterruptedException {
        while (!directories.isEmpty()) {
            sealLastDirectory(directories);
        }
    }

    private RepoPath handleFolderElement(RepoPath latestRemovedParent, FileListElement fileListElement,
            StopWatch stopWatch, RepoPath fileListItemRepoPath) throws InterruptedException {
        if (!repoService.exists(fileListItemRepoPath)) {
            //The current local item ("/" + fileListElement.getUri()) doesn't exist (anymore) locally,
            // so it should be removed remotely.
            if (settings().isDeleteExisting()) {
                statusHolder().debug("Remote folder '" + fileListItemRepoPath.getPath() +
                        "' doesn't exist locally: deleting.", log);
                suspendStopWatchAndSubmitRunnable(stopWatch, operation(EventType.DELETE, fileListItemRepoPath));
                latestRemovedParent = fileListItemRepoPath;
            }
        } else {
            //Exists locally - handle item properties if content-synchronization property is set
            if (settings().isIncludeProperties()) {
                handleExistingItemProperties(fileListElement, fileListItemRepoPath, stopWatch);
            }
        }
        return latestRemovedParent;
    }

    /**
     * stopWatch may be null for the recursive creation paths, which are not timed. The watch is
     * suspended while submitting because submission can wait on the consumers, and that wait
     * should not count toward the sleep threshold. Nothing is submitted when shouldReplicate
     * rejects the path and event type.
     */
    private void suspendStopWatchAndSubmitRunnable(StopWatch stopWatch, ReplicationRunnable runnable)
            throws InterruptedException {
        ReplicationTargetInfo targetInfo = getReplicationTargetInfo();
        if (replicationService.shouldReplicate(runnable.repoPath(), targetInfo, runnable.type())) {
            boolean validStopWatch = stopWatch != null;
            if (validStopWatch) {
                stopWatch.suspend();
            }
            consumers.submit(runnable);
            if (validStopWatch) {
                stopWatch.resume();
            }
        }
    }

    /**
     * True for the removed folder itself and for anything below it, found by walking the parents
     * up to the repo root.
     */
    private boolean isElementChildOfLatestRemovedParent(RepoPath latestRemovedParent, RepoPath fileListItemRepoPath) {
        RepoPath currentParent = fileListItemRepoPath;
        if (currentParent.equals(latestRemovedParent)) {
            //the element is the latest removed parent
            return true;
        } else {
            while (!currentParent.isRoot()) {
                currentParent = currentParent.getParent();
                if (currentParent.equals(latestRemovedParent)) {
                    //The item is a child of the latest removed wrong parent
                    return true;
                }
            }
        }
        //The item is not a child of the latest removed wrong parent
        return false;
    }

    /**
     * Either deletes the file if doesn't exists locally or replicates the file otherwise.
     * 1. If exists locally -> check if the SHA-1 is different -> if so, replicate.
     * 2. If the property synchronization flag is set, handle the properties.
     *
     * @param fileListElement         The current file element
     * @param fileListItemRepoPath The absolute repo path of the current file
     * @param stopWatch            The fileListParser stop-watch - suspended when a runnable is submitted
     * @throws InterruptedException When queue is interrupted while waiting for new elements to enter
     */
    private void handleFileElement(FileListElement fileListElement, RepoPath fileListItemRepoPath, StopWatch stopWatch)
            throws InterruptedException {
        if (!repoService.exists(fileListItemRepoPath)) {
            //The current local item (fileListItemRepoPath) doesn't exist (anymore) locally,
            // so it should be removed remotely
            handleNonExistingFileElement(fileListItemRepoPath, stopWatch);
        } else {
            //Exists locally - check if has been modified by comparing the remote SHA-1 to the local's
            handleExistingFileElement(fileListElement, fileListItemRepoPath, stopWatch);
        }
    }

    private void handleNonExistingFileElement(RepoPath fileListItemRepoPath, StopWatch stopWatch)
            throws InterruptedException {
        if (settings().isDeleteExisting()) {
            statusHolder().debug(
                    "Remote file '" + fileListItemRepoPath.getPath() + "' doesn't exist locally: deleting.", log);
            suspendStopWatchAndSubmitRunnable(stopWatch, operation(EventType.DELETE, fileListItemRepoPath));
        }
    }

    private void handleExistingFileElement(FileListElement fileListElement, RepoPath fileListItemRepoPath,
            StopWatch stopWatch) throws InterruptedException {
        // A differing or missing remote SHA-1 triggers a full deploy; properties and statistics
        // are checked independently afterward.
        if (!repoService.getFileInfo(fileListItemRepoPath).getSha1().equals(fileListElement.getSha1())) {
            //Exists but has changed -> replicate
            replicateFile(fileListItemRepoPath, stopWatch);
        }
        //Check properties
        if (settings().isIncludeProperties()) {
            handleExistingItemProperties(fileListElement, fileListItemRepoPath, stopWatch);
        }
        //Check statistics
        if (settings().isIncludeStatistics()) {
            handleExistingItemStatistics(fileListElement, fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * Submit a deploy-file worker for the file in the passed path.
     *
     * @param fileListItemRepoPath The repo path of the file to deploy
     * @param stopWatch            The fileListParser stop-watch - suspended when a runnable is submitted
     */
    private void replicateFile(RepoPath fileListItemRepoPath, StopWatch stopWatch) throws InterruptedException {
        statusHolder().debug(
                "Replicating file '" + fileListItemRepoPath + "' as part of the replication process of '" +
                        settings().getRepoPath().getRepoKey() + "': submitting file deployment  worker.", log);
        suspendStopWatchAndSubmitRunnable(stopWatch, operation(EventType.DEPLOY, fileListItemRepoPath));
    }

    private void handleExistingItemProperties(FileListElement fileListElement, RepoPath fileListItemRepoPath,
            StopWatch stopWatch) throws InterruptedException {
        if (isPropertyChange(fileListElement, fileListItemRepoPath)) {
            replicateProperties(fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * Replication is needed when local properties are newer or absent remotely, or when the remote
     * has properties, the local item has none and deleteExisting is set. Root repository
     * properties are filtered out first, so they alone don't count as local properties.
     */
    private boolean isPropertyChange(FileListElement fileListElement, RepoPath fileListItemRepoPath) {
        Map<String, String> mdTimestamps = fileListElement.getMdTimestamps();
        boolean remoteHasProperties = mdTimestamps != null && mdTimestamps.containsKey("properties");
        Properties properties = repoService.getProperties(fileListItemRepoPath);
        properties = ReplicationUtils.filterRootRepoProperties(properties);
        boolean localHasProperties = !properties.isEmpty();
        boolean updateProperties = isUpdateProperties(mdTimestamps, fileListItemRepoPath, remoteHasProperties,
                localHasProperties);
        boolean deleteAllProperties = isDeleteAllProperties(remoteHasProperties, localHasProperties);
        if (!updateProperties && !deleteAllProperties) {
            return false;
        }
        return true;
    }

    /**
     * Local properties without remote ones always update. With both present, update only when the
     * local properties were modified strictly after the remote "properties" timestamp, and not
     * when item meta info is missing. An empty local set never updates here; that case is left to
     * isDeleteAllProperties.
     */
    private boolean isUpdateProperties(Map<String, String> mdTimestamps, RepoPath fileListItemRepoPath,
            boolean remoteHasProperties, boolean localHasProperties) {
        ItemMetaInfo itemMetaInfo;
        long remotePropsLastModified;
        if (!remoteHasProperties && localHasProperties) {
                return true;
            }
        if (remoteHasProperties && localHasProperties) {
                remotePropsLastModified = RestUtils.fromIsoDateString(mdTimestamps.get("properties"));
                itemMetaInfo = repoService.getItemMetaInfo(fileListItemRepoPath);
            if (itemMetaInfo != null) {
                if (itemMetaInfo.getPropsModified() > remotePropsLastModified) {
                    if (localHasProperties) {
                        return true;
                    }
                }
                }
        }
        return false;
    }

    private boolean isDeleteAllProperties(boolean remoteHasProperties, boolean localHasProperties) {
        if (!localHasProperties && settings().isDeleteExisting() && remoteHasProperties) {
            return true;
        }
        return false;
    }

    private void replicateProperties(RepoPath itemRepoPath, StopWatch stopWatch) throws InterruptedException {
        suspendStopWatchAndSubmitRunnable(stopWatch, operation(EventType.PROPERTY_CHANGE, itemRepoPath));
    }

    private void handleExistingItemStatistics(FileListElement fileListElement, RepoPath fileListItemRepoPath,
            StopWatch stopWatch) throws InterruptedException {
        if (isStatisticsChange(fileListElement, fileListItemRepoPath)) {
            replicateStatistics(fileListItemRepoPath, stopWatch);
        }
    }

    /**
     * -1 stands for a missing timestamp, and local stats use the later of the local and remote
     * download times. Example: no remote "artifactory.stats" entry (-1) and a local last download
     * of 1700 replicates; no local stats (-1) never replicates.
     */
    private boolean isStatisticsChange(FileListElement fileListElement, RepoPath fileListItemRepoPath) {
        String timestampIso = fileListElement.getMdTimestamps() == null ? null :
                fileListElement.getMdTimestamps().get("artifactory.stats");
        long timestamp = timestampIso == null ? -1 : RestUtils.fromIsoDateString(timestampIso);
        StatsInfo stats = statsService.getStats(fileListItemRepoPath);
        long statsLastUpdated = stats == null ? -1 : Long.max(stats.getLastDownloaded(), stats.getRemoteLastDownloaded());
        if (statsLastUpdated > timestamp) {
            return true;
        }
        return false;
    }

    private void replicateStatistics(RepoPath itemRepoPath, StopWatch stopWatch) throws InterruptedException {
        suspendStopWatchAndSubmitRunnable(stopWatch, operation(EventType.STATS_CHANGE, itemRepoPath));
    }

    /**
     * Stop the stop watch, wait a certain time and restart it.
     *
     * @param iterationSleepMillis The time in millis to sleep.
     * @param stopWatch            The stop watch to stop and restart.
     */
    private void suspendProcess(long iterationSleepMillis, StopWatch stopWatch) throws InterruptedException {
        // Stop and reset make the count restart from zero after the sleep; commons-lang
        // StopWatch.start throws IllegalStateException unless the watch is stopped and reset
        // first.
        stopWatch.stop();
        stopWatch.reset();
        statusHolder().debug("Sleeping for " + iterationSleepMillis + " millis", log);
        Thread.sleep(iterationSleepMillis);
        stopWatch.start();
    }

    /**
     * Managing the directories stack.<br/>
     * 1. If the stack is empty: add the file list item to the stack<br/>
     * 2. If the file list item is an actual child (sub-file or sub-folder) of the last folder in the stack:<br/>
     * add the file list item to the stack<br/>
     * 3. If the file list item is not a child of last handled element, meaning it
     * is either a sibling of the last handled item, or a child of some upper level item:<br/>
     * First handle cleanup issue: create remotely any local child of a handled folder which is missing in the
     * remote.<br/>
     * Then add the item to the stack.
     *
     * @param directories          The current populated directories stack.
     * @param fileListItemRepoPath The repo path of the current file list item
     * @param folder               Is the current file list item representing a folder
     * @param stopWatch            The fileListParser stop-watch - suspended when a runnable is submitted
     * @throws InterruptedException When queue is interrupted while waiting for new elements to enter
     */
    private void sealDirectoryOrAddChild(Deque<Directory> directories, RepoPath fileListItemRepoPath,
            boolean folder, StopWatch stopWatch)
            throws InterruptedException {
        if (directories.isEmpty()) {
            directories.add(new Directory(fileListItemRepoPath));
            return;
        }
        // Pops directories until the top one accepts the item as its child. Sealing queries the
        // repository and may submit many creations, so the watch is suspended around it. If no
        // directory on the stack accepts the item, the stack empties and getLast throws
        // NoSuchElementException.
        while (!directories.getLast().isChildOfItem(fileListItemRepoPath)) {
            statusHolder().debug("Currently handled item '" + fileListItemRepoPath +
                    "' isn't a child of the last handled parent folder '" + directories.getLast().repoPath
                    + "': sealing '" + directories.getLast().repoPath + "'.", log);
            //The last handled directory has no more sub-elements: seal it and handle any
            // local children missing remotely
            stopWatch.suspend();
            sealLastDirectory(directories);
            stopWatch.resume();
        }
        // The name is recorded in the parent for files and folders alike, so sealing the parent
        // does not create the item again.
        directories.getLast().addChildName(PathUtils.getFileName(fileListItemRepoPath.getPath()));
        if (folder) {
            // Folders are pushed so their own children can be matched and the folder sealed once
            // the listing moves past it.
            directories.addLast(new Directory(fileListItemRepoPath));
        }
    }

    /**
     * Children are matched by name only; a local child whose name the remote listing did not
     * contain is created remotely, recursively for folders.
     */
    private void sealLastDirectory(Deque<Directory> directories) throws InterruptedException {
        Directory directoryToSeal = directories.removeLast();
        //Find any local child missing remotely so they could be created
        List<ItemInfo> directoryLocalChildren = repoService.getChildren(directoryToSeal.repoPath);
        for (ItemInfo child : directoryLocalChildren) {
            RepoPath childRepoPath = child.getRepoPath();
            if (childExistLocallyButNotRemote(directoryToSeal, child)) {
                // The current child exists locally but is missing remotely - create it remotely
                if (child.isFolder()) {
                    createChildrenRecursively(childRepoPath);
                } else {
                    createChildFile(childRepoPath);
                }
            }
        }
    }


    private boolean childExistLocallyButNotRemote(Directory directoryToSeal, ItemInfo child) {
        return !directoryToSeal.childrenNames.contains(child.getName());
    }

    /**
     * An empty folder gets an explicit MKDIR, since no child operation would create it; the repo
     * root never gets one. A non-empty folder gets no MKDIR of its own, only its children's
     * operations, followed by its own properties.
     */
    private void createChildrenRecursively(RepoPath parent) throws InterruptedException {
        List<ItemInfo> childrenToCreate = repoService.getChildren(parent);
        if (childrenToCreate.isEmpty()) {
            if (!parent.isRoot()) {
                suspendStopWatchAndSubmitRunnable(null, operation(EventType.MKDIR, parent));
            }
            return;
        }
        //Replicate every child (recursively in case it's a folder)
        for (ItemInfo childInfo : childrenToCreate) {
            createChildItem(childInfo);
        }
        //Check if needs to replicate parent properties
        if (settings().isIncludeProperties()) {
            replicatePropertiesIfExists(parent, null);
        }
    }

    private void createChildItem(ItemInfo childInfo) throws InterruptedException {
        RepoPath childRepoPath = childInfo.getRepoPath();
        if (childInfo.isFolder()) {
            //Replicate the dir recursively
            createChildrenRecursively(childRepoPath);
        } else {
            //Deploy the file
            createChildFile(childRepoPath);
        }
    }

    /**
     * Properties and statistics are submitted after the deploy of the same file.
     */
    private void createChildFile(RepoPath childRepoPath) throws InterruptedException {
        suspendStopWatchAndSubmitRunnable(null, operation(EventType.DEPLOY, childRepoPath));
        //Check if needs to replicate child properties and statistics
        if (settings().isIncludeProperties()) {
            replicatePropertiesIfExists(childRepoPath, null);
        }
        if (settings().isIncludeStatistics()) {
            replicateStatisticsIfExists(childRepoPath, null);
        }
    }

    private void replicatePropertiesIfExists(RepoPath repoPath, StopWatch stopWatch) throws InterruptedException {
        if (repoService.hasProperties(repoPath)) {
            replicateProperties(repoPath, stopWatch);
        }
    }

    private void replicateStatisticsIfExists(RepoPath childRepoPath, StopWatch stopWatch) throws InterruptedException {
        if (statsService.getStats(childRepoPath) != null) {
            replicateStatistics(childRepoPath, stopWatch);
        }
    }

    private ReplicationRunnable operation(EventType type, RepoPath repoPath) {
        return LocalReplicationRunnableFactory.newRunnable(type, context(), new LocalOperationContext(repoPath));
    }
}
