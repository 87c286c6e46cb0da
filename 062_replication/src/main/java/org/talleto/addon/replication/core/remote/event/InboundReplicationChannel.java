/*
 * Keeps a long-lived HTTP stream open to a remote server's establishChannel endpoint for one
 * remote repository, reads newline-separated JSON event batches from it on a dedicated thread, and
 * hands each batch to an InboundReplicationEventsQueue. handleReplicationEvents and
 * handleReplicationEvent take batches or single events, drop EMPTY ones, and pass the rest to a
 * RemoteReplicator whose settings point at the repository's "-cache" root. The constructor
 * configures the replicator, starts the reader thread and propagates the channel through HaAddon.
 * destroy clears the shared keepGoing flag, withdraws that propagated model and closes the current
 * response. Connection failures are retried with a doubling delay.
 */
package org.talleto.addon.replication.core.remote.event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.RemoteReplicationSettingsBuilder;
import org.talleto.addon.replication.core.ReplicationRepoWorkItem;
import org.talleto.addon.replication.core.remote.RemoteReplicator;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.ReplicationChannel;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.restmodel.JsonUtil;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.repo.ArtifactoryStandardUrlResolver;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.StreamUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles inbound replication stream
 *
 */
public class InboundReplicationChannel implements ReplicationChannel {

    private static final Logger log = LoggerFactory.getLogger(InboundReplicationChannel.class);
    private String localRepoKey;
    private String pathPrefix;
    private InboundReplicationEventsQueue queue;
    private HaAddon haAddon;
    private InputStream incomingStream;
    private CloseableHttpResponse response;
    private RemoteReplicator replicator;
    private ObjectMapper objectMapper;
    private String channelUuid;
    private String serviceId;

    /**
     * Set to false by destroy, which can run on another thread; volatile makes the reader thread's
     * loops see the change and stop.
     */
    private volatile boolean keepGoing = true;
    /**
     * First reconnect sleep in milliseconds; it doubles after each failed attempt while still
     * below the maximum.
     */
    private static final int INITIAL_RECONNECT_DELAY = 1024;
    /**
     * Read once when the class initializes, so every channel shares the same cap on how far the
     * reconnect delay grows.
     */
    private static final int MAX_REPLICATION_RECONNECT_DELAY = ConstantValues.replicationReconnectionMaxDelay.getInt();

    /**
     * repoKey must name a remote repository in the current central config, because its descriptor
     * is cast to HttpRepoDescriptor and dereferenced in init.
     */
    InboundReplicationChannel(String repoKey, InboundReplicationEventsQueue queue, HaAddon haAddon,
            ObjectMapper objectMapper, String serviceId, String pathPrefix) {
        CentralConfigDescriptor descriptor = ContextHelper.get().getCentralConfig()
                .getDescriptor();
        HttpRepoDescriptor remoteRepoDescriptor = (HttpRepoDescriptor) descriptor.getRemoteRepositoriesMap()
                .get(repoKey);
        RemoteReplicationDescriptor remoteReplication = descriptor.getRemoteReplication(repoKey);
        this.objectMapper = objectMapper;
        this.serviceId = serviceId;
        this.pathPrefix = PathUtils.trimSlashes(pathPrefix);
        init(remoteRepoDescriptor, remoteReplication, queue, haAddon);
    }

    /**
     * The channel UUID is created before the reader thread starts because openInboundStream sends
     * it with every connect request; the replicator is also in place before the thread runs.
     */
    private void init(HttpRepoDescriptor repoDescriptor, RemoteReplicationDescriptor remoteReplication,
            InboundReplicationEventsQueue queue, HaAddon haAddon) {
        this.localRepoKey = repoDescriptor.getKey();
        this.queue = queue;
        this.haAddon = haAddon;
        this.channelUuid = UUID.randomUUID().toString();
        configureReplicator(repoDescriptor, remoteReplication);
        new Thread(new IncomingStreamReader(), "Incoming-Replication-Channel-" + localRepoKey).start();
        // Propagates a model of type inboundCluster; destroy withdraws an equal model built from
        // the same fields.
        haAddon.propagateReplicationListener(new ReplicationOwnerModel(localRepoKey,
                haAddon.getCurrentMemberServerId(), channelUuid, ChannelType.inboundCluster.name(), pathPrefix));
    }

    /**
     * Replicates all not EMPTY events
     *
     * @param events  - collection of events to handle
     */
    @Override
    public void handleReplicationEvents(ReplicationEventQueueWorkItem events) {
        // The global block setting is read from the current config on each call, so toggling it
        // takes effect without rebuilding the channel.
        if (checkReplicationBlocked(events.getRepoKey())) {
            return;
        }

        events.getEvents().stream()
                .filter(event -> !event.getEventType().equals(ReplicationEventType.EMPTY))
                .forEach(this::handleReplicationEventInternal);
    }

    /**
     * Replicates a not EMPTY event
     *
     * @param eventQueueItem - event to handle
     */
    @Override
    public void handleReplicationEvent(ReplicationEventQueueItem eventQueueItem) {
        if (checkReplicationBlocked(localRepoKey) || eventQueueItem.getEventType().equals(
                ReplicationEventType.EMPTY)) {
            return;
        }

        handleReplicationEventInternal(eventQueueItem);
    }

    /**
     * Returns true, after logging a warning, when pull replications are blocked in the current
     * config; the argument is used only in the log message.
     */
    public boolean checkReplicationBlocked(String localRepoKey) {
        if (replicationBlocked()) {
            log.warn("Skipping execution of event {}, pull replications are disabled globally", localRepoKey);
            return true;
        }
        return false;
    }

    private boolean replicationBlocked() {
        return ContextHelper.get()
                .getCentralConfig().getDescriptor().getReplicationsConfig().isBlockPullReplications();
    }

    @Override
    public void destroy() {
        // Cleared before the response is closed so that the reader thread, once its read ends,
        // leaves its loops instead of reconnecting.
        keepGoing = false;
        haAddon.propagateRemoveReplicationListener(new ReplicationOwnerModel(localRepoKey,
                haAddon.getCurrentMemberServerId(), channelUuid, ChannelType.inboundCluster.name(), pathPrefix));
        StreamUtils.close(response);
    }

    /**
     * Only updates pathPrefix and rebuilds the replicator when a relevant setting changed; the
     * open inbound stream is not reopened, so a new prefix reaches the remote side on the next
     * establishChannel request. Both descriptors are dereferenced, so the repository must exist in
     * the new and old config.
     */
    @Override
    public void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        HttpRepoDescriptor newRepoDescriptor =
                (HttpRepoDescriptor) newDescriptor.getRemoteRepositoriesMap().get(localRepoKey);
        HttpRepoDescriptor oldRepoDescriptor =
                (HttpRepoDescriptor) oldDescriptor.getRemoteRepositoriesMap().get(localRepoKey);
        RemoteReplicationDescriptor newConfig =
                newDescriptor.getRemoteReplication(localRepoKey);
        RemoteReplicationDescriptor oldConfig =
                oldDescriptor.getRemoteReplication(localRepoKey);
        if (isReplicationDescriptorChanged(newRepoDescriptor, oldRepoDescriptor, newConfig, oldConfig)) {
            pathPrefix = PathUtils.trimSlashes(newConfig.getPathPrefix());
            configureReplicator(newRepoDescriptor, newConfig);
        }
    }

    /**
     * Reports inboundStream, while the model propagated in init and destroy uses inboundCluster.
     */
    @Override
    public ChannelType getChannelType() {
        return ChannelType.inboundStream;
    }

    @Override
    public String getOwner() {
        return haAddon.getCurrentMemberServerId();
    }

    /**
     * Event paths are relative to the repository, so the RepoPath joins localRepoKey with the
     * event path, e.g. key "libs-remote" and path "org/a.jar".
     */
    private void handleReplicationEventInternal(ReplicationEventQueueItem event) {
        log.debug("Handling replication event {} for repo {}", event, localRepoKey);
        RepoPath pathToReplicate = RepoPathFactory.create(localRepoKey, event.getPath());
        replicator.replicate(pathToReplicate, event);
    }

    /**
     * True when there was no old replication config, or when sync deletes, sync properties, path
     * prefix, socket timeout or URL differ; any other change leaves the replicator untouched.
     */
    private boolean isReplicationDescriptorChanged(HttpRepoDescriptor descriptor,
            HttpRepoDescriptor oldrepoDescriptor, RemoteReplicationDescriptor config, RemoteReplicationDescriptor oldConfig) {
        return (oldConfig == null) ||
                (config.isSyncDeletes() != oldConfig.isSyncDeletes()) ||
                (config.isSyncProperties() != oldConfig.isSyncProperties()) ||
                (!StringUtils.equals(config.getPathPrefix(), oldConfig.getPathPrefix())) ||
                (descriptor.getSocketTimeoutMillis() != oldrepoDescriptor.getSocketTimeoutMillis()) ||
                !descriptor.getUrl().equals(oldrepoDescriptor.getUrl());
    }

    /**
     * Replaces the replicator field; the target root is the cache repository at ".", e.g. key
     * "libs-remote" gives "libs-remote-cache", and every rebuild uses
     * RemoteEventReplicationProducer as the producer factory.
     */
    private void configureReplicator(HttpRepoDescriptor repoDescriptor, RemoteReplicationDescriptor config) {
        String cacheRepoKey = repoDescriptor.getKey() + "-cache";
        RemoteReplicationSettingsBuilder settingsBuilder = new RemoteReplicationSettingsBuilder(
                RepoPathFactory.create(cacheRepoKey, ".")).deleteExisting(config.isSyncDeletes())
                .includeProperties(config.isSyncProperties())
                .url(repoDescriptor.getUrl())
                .timeout(repoDescriptor.getSocketTimeoutMillis());
        replicator = new RemoteReplicator(settingsBuilder.build(), RemoteEventReplicationProducer::new);
    }

    /**
     * Body of the reader thread; its delay and error counter are touched only from that thread.
     */
    private class IncomingStreamReader implements Runnable {

        int delayWait = INITIAL_RECONNECT_DELAY;
        /**
         * Counts IOExceptions from openInboundStream so that only every fourth one is logged at
         * error level.
         */
        int errorLogDelay = 0;


        @Override
        public void run() {
            // If the first connect fails, block in the backoff loop until connected or destroyed
            // before reading.
            if (!openInboundStream()) {
                handleThreadWaitAndReconnect();
            }

            // Each pass reads until the stream fails; any exception leads to a backoff reconnect
            // unless the channel was destroyed meanwhile.
            while (keepGoing) {
                try {
                    tryToReadFromStream();
                } catch (Exception e) {
                    log.warn("Event based replication connection failed, retrying...");
                    log.debug("Event based replication connection failed, cause: ", e);
                    if (keepGoing) {
                        handleThreadWaitAndReconnect();
                    }
                }
            }
        }

        /**
         * Each line must hold one JSON ReplicationEventQueueWorkItem; empty batches are skipped.
         * The finally block closes the response so each reconnect starts from a fresh request.
         */
        private void tryToReadFromStream() throws IOException {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(incomingStream, StandardCharsets.UTF_8))) {
                while (keepGoing && incomingStream != null) {
                    // blocking read
                    ReplicationEventQueueWorkItem events = objectMapper.readValue(br.readLine(),
                            ReplicationEventQueueWorkItem.class);
                    if (!events.isEmpty()) {
                        handleEventsList(events);
                    }
                }
            } finally {
                StreamUtils.close(response);
            }
        }

        private void handleThreadWaitAndReconnect() {
            while (keepGoing) {
                try {
                    // Example: with a maximum of 5000 ms the sleeps are 1024, 2048, 4096, then
                    // 8192 on every later attempt, because doubling stops only once the delay
                    // reaches or passes the maximum.
                    Thread.sleep(delayWait);
                    if (delayWait < MAX_REPLICATION_RECONNECT_DELAY) {
                        delayWait *= 2;
                    }
                } catch (InterruptedException e) {
                    log.trace("Inbound replication channel interrupted", e);
                }
                if (openInboundStream()) {
                    // Reset so that a later failure starts the backoff again from the initial
                    // delay.
                    delayWait = INITIAL_RECONNECT_DELAY;
                    return;
                }
            }
        }

        private void handleEventsList(ReplicationEventQueueWorkItem events) {
            log.trace("Inbound replication event channel for repo {} received event {}", localRepoKey, events);
            events.setRepoKey(localRepoKey);
            if (shouldUseSimpleExecutorService()) {
                try {
                    queue.submitInboundReplicationEventsInternal(events);
                } catch (RejectedExecutionException ex) {
                    log.error("Max size reached with error: {}", ex.getMessage());
                }
            } else {
                queue.putInboundReplicationEvents(events);
                InboundReplicationEventsQueue replicationEventsQueue = ContextHelper.get()
                        .beanForType(InboundReplicationEventsQueue.class);
                replicationEventsQueue.putInboundReplicationEventsInternal(new ReplicationRepoWorkItem(localRepoKey));
            }
        }

        /**
         * Returns true when a stream is open or the channel was destroyed, false to ask for
         * another attempt. The request carries the remote repo key taken from the URL, this
         * service id, the channel UUID and prefix, with type outboundStream.
         */
        private boolean openInboundStream() {
            HttpRepo remoteRepo = (HttpRepo) ContextHelper.get().beanForType(InternalRepositoryService.class)
                    .remoteRepositoryByKey(localRepoKey);
            ArtifactoryStandardUrlResolver resolver = new ArtifactoryStandardUrlResolver(
                    ((HttpRepoDescriptor) remoteRepo.getDescriptor()).getUrl());
            HttpPost httpPost = new HttpPost(resolver.getBaseUrl() + "/api/replications/channels/establishChannel");
            String json = JsonUtil.jsonToString(
                    new ReplicationOwnerModel(resolver.getRepoKey(), serviceId,
                            channelUuid, ChannelType.outboundStream.name(), pathPrefix));
            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            httpPost.setHeader("X-Artifactory-HA-Originated-ServerId", haAddon.getCurrentMemberServerId());
            try {
                response = remoteRepo.executeMethod(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                // The remote side does not accept this request; from now on retries wait the
                // maximum delay.
                if (statusCode == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE) {
                    delayWait = MAX_REPLICATION_RECONNECT_DELAY;
                    log.error("Remote Artifactory version doesn't support event based pull replication");
                    StreamUtils.close(response);
                    return false;
                }
                // The repository is missing remotely, so the channel destroys itself and returns
                // true; the backoff loop ends and, with keepGoing cleared, run exits.
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    log.error("Remote Artifactory didn't find a repository {}", resolver.getRepoKey());
                    destroy();
                    return true;
                }
                if (statusCode == HttpStatus.SC_BAD_REQUEST) {
                    // The message comes from the "message" field of the JSON response body; later
                    // retries wait the maximum delay.
                    String message = extractErrorMessage(resolver.getBaseUrl());
                    log.error(message);
                    delayWait = MAX_REPLICATION_RECONNECT_DELAY;
                    return false;
                }
                // Any other status outside 200..299, e.g. 500 or 302, is a plain failure with the
                // normal backoff.
                if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    log.error("Could not establish remote replication stream for {}, status {}", localRepoKey,
                            statusCode);
                    StreamUtils.close(response);
                    return false;
                }
                incomingStream = response.getEntity().getContent();
                log.info("Established inbound replication stream from {}", remoteRepo.getUrl());
                return true;
            } catch (IOException e) {
                log.debug("Could not establish remote replication stream for {}", localRepoKey, e);
                // The counter is compared before it is incremented, so the fourth failure logs at
                // error and resets it; once the delay has reached the maximum the counter runs
                // past 3 and further failures are logged only at debug.
                if ((errorLogDelay++ == 3) && (delayWait < MAX_REPLICATION_RECONNECT_DELAY)) {
                    log.error("Could not establish remote replication stream for {}", localRepoKey, e);
                    errorLogDelay = 0;
                }
                StreamUtils.close(response);
                StreamUtils.close(incomingStream);
                return false;
            }
        }

        /**
         * Falls back to a generic message naming the base URL when the body cannot be read or
         * parsed.
         */
        private String extractErrorMessage(String remoteUrl) {
            try {
                return objectMapper.readTree(response.getEntity().getContent()).get("message").asText();
            } catch (IOException e) {
                log.trace("Error parsing inbound channel creation response", e);
                return "Can't establish connection to " + remoteUrl;
            }
        }
    }

    /**
     * Chooses the handleEventsList path from a system constant read on each call.
     */
    private boolean shouldUseSimpleExecutorService() {
        return ConstantValues.pullInboundUseSimpleExecutor.getBoolean();
    }
}
