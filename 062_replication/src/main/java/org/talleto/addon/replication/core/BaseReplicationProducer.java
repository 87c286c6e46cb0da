/*
 * Runs one replication job for a repository path against a remote target. The constructor takes
 * services from the context's bean lookup and builds a consumer pool; `run` calls `init`
 * (descriptor check, URL resolution, a fresh request executor, target info) and registers the job
 * with monitoring. It then calls `produce`, which marks the local root as started, streams the
 * remote JSON file list into the subclass's `actOnFiles` and marks the root as ended. Errors are
 * recorded on the shared status holder, and a stop request ends the job as STOPPED. Every path
 * then clears the error queue, waits for the consumers and reports the final job status.
 */
package org.talleto.addon.replication.core;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.ReplicationCounter;
import org.talleto.addon.replication.core.context.server.TargetServerInfoResolver;
import org.talleto.addon.replication.core.context.server.TargetServerUrlResolver;
import org.talleto.addon.replication.core.filelist.FileListInputStreamProvider;
import org.talleto.addon.replication.core.filelist.FileListPersistException;
import org.talleto.addon.replication.core.monitoring.ReplicationMonitoringService;
import org.talleto.addon.replication.core.service.ReplicationErrorsService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.property.Property;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.storage.spring.StorageContextHelper;
import org.talleto.util.HttpUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all replication producers. Retrieves the file list and produces the consumers according to it.
 *
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseReplicationProducer<R extends ReplicationBaseSettings> {
    private static final Logger log = LoggerFactory.getLogger(BaseReplicationProducer.class);

    /**
     * Not final because `fullTree` replaces the pool when it retries, after the first attempt has
     * shut it down.
     */
    protected BoundedExecutor consumers;
    protected final InternalRepositoryService repoService;
    protected final InternalReplicationService replicationService;
    protected final ReplicationErrorsService errorsService;
    protected final PropertiesAddon propertiesAddon;
    protected final PropertiesService propertiesService;
    /**
     * Shared mutable state. The request executor, status holder and counter are swapped in place
     * on this object, so subclasses and collaborators all see the current ones.
     */
    protected ReplicationContext<R> context;
    /**
     * Wraps the response body, optionally persisting the list in the temp work directory; it is
     * built with the configured free-disk-space threshold in bytes.
     */
    private final FileListInputStreamProvider fileListInputStreamProvider = new FileListInputStreamProvider(
            ContextHelper.get().getArtifactoryHome().getTempWorkDir(),
            ConstantValues.replicationSaveFullTreeFreeDiskSpaceThresholdInBytes.getLong());

    public BaseReplicationProducer(ReplicationContext<R> context) {
        this.context = context;
        repoService = context.artifactoryContext
                .beanForType(InternalRepositoryService.class);
        replicationService = context.artifactoryContext
                .beanForType(InternalReplicationService.class);
        propertiesAddon = context.artifactoryContext
                .beanForType(AddonsManager.class).addonByType(PropertiesAddon.class);
        propertiesService = context.artifactoryContext.beanForType(PropertiesService.class);
        errorsService = context.artifactoryContext
                .beanForType(ReplicationErrorsService.class);
        // The millisecond stamp keeps the thread names of separate producers apart, and `%s`
        // becomes the thread index; the queue size is the number of tasks the bounded executor
        // admits at once.
        consumers = new BoundedExecutor(new ReplicationThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("replication-consumer-" + System.currentTimeMillis() + "-%s")
                .build()),
                ConstantValues.replicationConsumerQueueSize.getInt());
    }

    public void run() {
        // Stays FINISHED unless one of the catch blocks below overrides it.
        JobStatus finalJobStatus = JobStatus.FINISHED;
        try {
            init();

            ReplicationMonitoringService monitoringService =
                    context.artifactoryContext.beanForType(ReplicationMonitoringService.class);
            monitoringService.monitorNewReplication(context.settings);

            produce();
        } catch (StopReplicationException e) {
            String msg = "Replication has stopped for '" + settings().getRepoPath() + "'";
            statusHolder().error(msg + ": " + e.getMessage(), e, log);
            // The error was added to the status holder just above, so the `.result` property
            // written here comes out as "error".
            markReplicationEnded();
            finalJobStatus = JobStatus.STOPPED;
        } catch (Exception e) {
            String msg = "Error occurred while performing folder replication for '" + settings().getRepoPath() + "'";
            if (StringUtils.isNotEmpty(settings().getUrl())) {
                msg += " to '" + settings().getUrl() + "'";
            }
            // Log the full stack trace here only in debug mode
            if (log.isDebugEnabled()) {
                log.error(msg, e);
            }
            statusHolder().error(msg + ": " + e.getMessage(), e, log);
            markReplicationEnded();
            finalJobStatus = JobStatus.FAILED;
        } finally {
            // Runs on success, stop and failure alike, so stale errors for every replication key
            // of the repo are removed in each case.
            cleanErrorQueue();
            // Blocks until every consumer task has returned its permit, so the finished status is
            // not reported while work is still running.
            consumers.waitTillEmpty();

            ReplicationMonitoringService monitoringService =
                    context.artifactoryContext.beanForType(ReplicationMonitoringService.class);
            monitoringService.updateReplicationJobIsFinished(settings().getReplicationJobID(), finalJobStatus);
        }
    }

    private void cleanErrorQueue() {
        String repoKey = context.settings.getRepoPath().getRepoKey();
        // If the set is empty, the loop does nothing and no errors are deleted.
        Set<String> replicationKeys = context.artifactoryContext.getCentralConfig()
                .getDescriptor().getReplicationKeysByRepoKey(repoKey);
        for (String replicationKey : replicationKeys) {
            log.info("Performing incremental error queue cleanup for repo: {} with replication key: {}", repoKey,
                    replicationKey);
            int deleted = errorsService.deleteAllByKey(replicationKey);
            log.info("Deleted {} errors for replication key: {}", deleted, replicationKey);
        }
    }

    protected void init() throws IOException {
        validateRepoDescriptor();
        resolveSettingsUrl();
        // An executor the context already holds is replaced, so it is closed first
        IOUtils.closeQuietly(context.requestExecutor);
        context.requestExecutor = getRemoteRequestExecutor();
        // Runs only after the new executor has been stored in the context.
        resolveTargetInfo();
    }

    protected void resolveTargetInfo() throws IOException {
        TargetServerInfoResolver.resolveTargetInfo(context);
    }

    protected void resolveSettingsUrl() {
        TargetServerUrlResolver.resolveSettingsUrl(context);
    }

    /**
     * Returns the root replication location to be used for annotation.
     *
     * @return RepoPath
     */
    protected RepoPath getReplicationRootToAnnotate() {
        return settings().getRepoPath();
    }

    protected ReplicationContext<R> context() {
        return context;
    }

    protected R settings() {
        return context.settings;
    }

    protected RepoPath replicationRoot() {
        return settings().getRepoPath();
    }

    protected BasicStatusHolder statusHolder() {
        return context.statusHolder;
    }

    protected ReplicationCounter counter() {
        return context.counter;
    }

    public void setStatusHolder(BasicStatusHolder statusHolder) {
        context.statusHolder = statusHolder;
    }

    public void setReplicationCounter(ReplicationCounter counter) {
        context.counter = counter;
    }

    protected abstract void validateRepoDescriptor();

    protected abstract RemoteRequestExecutor getRemoteRequestExecutor() throws IOException;

    /**
     * A null return is allowed. Try-with-resources skips closing a null resource, and `act` then
     * routes to `actOnNullFileListParser`.
     */
    @Nullable
    protected abstract JsonParser getFileListParserFromResponse(CloseableHttpResponse response) throws IOException;

    @Nullable
    protected abstract JsonParser getFileListParserFromResponse(
            InputStream fileListStream, StatusLine statusLine) throws IOException;

    protected abstract void actOnNullFileListParser() throws InterruptedException;

    /**
     * Receives the parser positioned on the START_ARRAY token of the "files" field.
     */
    protected abstract void actOnFiles(JsonParser fileListParser) throws IOException, InterruptedException;

    protected void produce() throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        // The start time is captured once, so each started mark carries the same value.
        markReplicationStarted(startTime);
        fullTree();
        markReplicationStarted(startTime);
        markReplicationEnded();
    }

    /**
     * Retrieves the file list, and in case of a valid file list heirarchy, acts on the files it contains.
     *
     * @throws IOException
     * @throws InterruptedException
     */
    private void fullTree() throws IOException, InterruptedException {
        try {
            // Whether to persist the list to disk comes from configuration.
            streamFullTreeAndAct(getFileListRequestMethod(), ConstantValues.replicationSaveFullTree.getBoolean());
        } catch (FileListPersistException e) {
            log.error("Could not persist file list to disk, retrying without persisting", e);
            // the first attempt shut the consumers down: the retry gets a new pool
            consumers = new BoundedExecutor(createExecutor(), ConstantValues.replicationConsumerQueueSize.getInt());
            streamFullTreeAndAct(getFileListRequestMethod(), false);
        }
    }

    private void streamFullTreeAndAct(HttpGet fileListGetMethod, boolean perssistListToDisk)
            throws IOException, InterruptedException {
        // Resources close in reverse order (parser, wrapped stream, response), even when the
        // subclass's action throws.
        try (CloseableHttpResponse response = context.requestExecutor.executeMethod(fileListGetMethod)) {
            log.info("Executing file list request: '{}'", fileListGetMethod.getURI());
            InputStream resBody = HttpUtils.getResponseBody(response);
            StatusLine statusLine = response.getStatusLine();
            try (InputStream fileListResponseStream = fileListInputStreamProvider.create(resBody, perssistListToDisk)) {
                try (JsonParser fileListParser = getFileListParserFromResponse(fileListResponseStream, statusLine)) {
                    act(fileListParser);
                }
            }
        } finally {
            // Runs on every outcome, so the pool is always shut down and drained before this
            // method returns; this is why a second attempt needs a new pool.
            terminateConsumers();
        }
    }

    private HttpGet getFileListRequestMethod() {
        String fileListUrl = getFileListRequestUrl();
        statusHolder().debug("Retrieving remote file list from '" + fileListUrl + "'.", log);
        HttpGet fileListGetMethod = new HttpGet(fileListUrl);
        // Asks the server for its file-list JSON media type instead of a plain storage listing.
        fileListGetMethod.addHeader("Accept", "application/vnd.org.jfrog.artifactory.storage.FileList+json");
        return fileListGetMethod;
    }

    private String getFileListRequestUrl() {
        // For target repo "libs" and path "a/b" this builds
        // `<instanceUrl>/api/storage/libs/a/b?list&deep=1&listFolders=1&mdTimestamps=1&statsTimestamps=1&includeRootPath=1`,
        // and then encodes the query part.
        return HttpUtils.encodeQuery(
                context.target.instanceUrl + "/" + "api/storage" + "/" + context.target.repoKey +
                        "/" + settings().getRepoPath().getPath() + "?list&deep=1" +
                        "&listFolders=1" + "&mdTimestamps=1&statsTimestamps=1&includeRootPath=1");
    }

    private void act(JsonParser fileListParser) throws IOException, InterruptedException {
        if (fileListParser == null) {
            actOnNullFileListParser();
        } else {
            actOnValidFileListParser(fileListParser);
        }
    }

    private void actOnValidFileListParser(JsonParser fileListParser) throws IOException, InterruptedException {
        // The list must be one top-level JSON object; any other first token fails the attempt with
        // an IOException.
        if (fileListParser.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Expected file list data stream to start with an object.");
        }
        // Move to the next object
        while (fileListParser.nextToken() != null) {
            // Matches when the parser sits on the "files" field name, whose parsing-context name
            // is "files".
            if ("files".equals(fileListParser.getParsingContext().getCurrentName())) {
                statusHolder().debug("Starting to act on the file list for the replication of '" +
                        settings().getRepoPath() + "'.", log);
                // Advances past the field name, so `actOnFiles` starts on the array token.
                if (fileListParser.nextToken() != JsonToken.START_ARRAY) {
                    throw new RuntimeException("Expected file collection to start with an array.");
                }
                actOnFiles(fileListParser);
            }
        }
    }

    protected void terminateConsumers() throws InterruptedException {
        statusHolder().debug("Completed applying the actions for the replication of '" + settings().getRepoPath() +
                "': shutting down the thread pool.", log);
        // An orderly shutdown: tasks already handed over still complete, but new submissions are
        // rejected.
        consumers.shutdown();
        // A timeout of Long.MAX_VALUE seconds means the wait is in practice unbounded.
        consumers.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    }

    protected void markReplicationStarted(long startTime) {
        RepoPath rootToAnnotate = getReplicationRootToAnnotate();
        // When the root does not exist locally there is nothing to annotate, so no properties are
        // written.
        if (!repoService.exists(rootToAnnotate)) {
            return;  // replicated folder (doesn't exists locally)
        }
        statusHolder().debug("Found existing replication root location at '" + rootToAnnotate + "' - marking with " +
                "replication started property.", log);
        // For repo key "libs" the property is "artifactory.replication.libs.started", and its
        // value is the start time in epoch milliseconds.
        propertiesAddon.addProperty(rootToAnnotate, null,
                getReplicationProperty(rootToAnnotate.getRepoKey(), ".started"),
                Long.toString(startTime)
        );
    }

    protected void markReplicationEnded() {
        RepoPath rootToAnnotate = getReplicationRootToAnnotate();
        if (!repoService.exists(rootToAnnotate)) {
            return;  // replicated folder (doesn't exists locally)
        }
        statusHolder().debug("Found existing replication root location at '" + rootToAnnotate + "' - marking with " +
                "replication ended property.", log);
        String repoKey = rootToAnnotate.getRepoKey();
        propertiesAddon.addProperty(rootToAnnotate, null,
                getReplicationProperty(repoKey, ".finished"),
                Long.toString(System.currentTimeMillis())
        );
        // The result is taken from whatever the status holder has gathered up to this point.
        String result = getReplicationResultStatus();
        propertiesAddon.addProperty(rootToAnnotate, null, getReplicationProperty(repoKey, ".result"), result);
    }

    protected String getReplicationResultStatus() {
        String result;
        // Errors take precedence: a holder with both errors and warnings yields "error".
        if (statusHolder().hasErrors()) {
            result = "error";
        } else if (statusHolder().hasWarnings()) {
            result = "warn";
        } else {
            result = "ok";
        }
        return result;
    }

    public static Property getReplicationProperty(String propPrefix, String propSuffix) {
        // The name is the prefix and suffix joined after a fixed namespace, so ("libs", ".result")
        // gives "artifactory.replication.libs.result".
        return new Property("artifactory.replication." + propPrefix + propSuffix);
    }

    protected void checkTaskStopOrBreak() {
        TaskService taskService = StorageContextHelper.get().getTaskService();
        // If the task service reports a pause or break, the exception thrown here unwinds to
        // `run`, which records a STOPPED job.
        if (taskService.pauseOrBreak()) {
            String message = "Replication of " + context.settings.getRepoPath().getRepoKey() + " was stopped.";
            throw new StopReplicationException(message);
        }
    }

    /**
     * Holds a folder path and the set of child names collected under it; duplicate names collapse
     * into a single entry.
     */
    protected static class Directory {
        public RepoPath repoPath;
        // Names of the children collected for this folder
        public Set<String> childrenNames = Sets.newHashSet();

        public Directory(RepoPath repoPath) {
            this.repoPath = repoPath;
        }

        public boolean isChildOfItem(RepoPath possibleChild) {
            // Always use the parent of the possible child - to avoid comparing selfs.
            // Match case-insensitively, and warn when the paths differ only in letter case
            boolean equalIgnoreCase = possibleChild.getParent().getPath().equalsIgnoreCase(repoPath.getPath());
            boolean equalCaseSensitive = possibleChild.getParent().getPath().equals(repoPath.getPath());
            // Example: for folder "a/B" and candidate "a/b/x.jar" the parent "a/b" matches only
            // when case is ignored, so this warns and the method still returns true when the repo
            // keys are equal.
            if (equalIgnoreCase != equalCaseSensitive) {
                log.warn("Collision on name's letter case found between {} and {}. Please delete and redeploy with " +
                        "correct name.", repoPath, possibleChild);
            }
            // The repo keys must match exactly, while the paths match without regard to letter
            // case.
            return possibleChild.getRepoKey().equals(repoPath.getRepoKey()) && equalIgnoreCase;
        }

        public void addChildName(String childName) {
            this.childrenNames.add(childName);
        }
    }

    protected ReplicationTargetInfo getReplicationTargetInfo() {
        // A new value is built on each call from the context's current target URL and repo key.
        return new ReplicationTargetInfo(context().target.instanceUrl, context().target.repoKey);
    }

    private ReplicationThreadExecutor createExecutor() {
        // Uses the same naming scheme as the constructor with a fresh timestamp, so retry threads
        // can be told apart from those of the first pool.
        return new ReplicationThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("replication-consumer-" + System.currentTimeMillis() + "-%s").build());
    }

}
