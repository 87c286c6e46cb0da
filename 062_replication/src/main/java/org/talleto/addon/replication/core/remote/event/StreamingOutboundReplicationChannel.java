/*
 * Queues replication events for one subscribed pull replica and streams them as JSON lines over an
 * HTTP response until the channel stops. Producers call handleReplicationEvents, which adapts
 * events to the replica's version, drops those outside the path prefix and enqueues the result in
 * a bounded deque. A writer thread inside write polls that deque and writes each item. The
 * volatile keepGoing flag is the shared stop signal, cleared by destroy, by an interrupt or when
 * write ends. The constructor registers the channel with the HA addon, and write's finally block
 * tells the channel listener the channel is gone.
 */
package org.talleto.addon.replication.core.remote.event;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.io.IOUtils;
import org.talleto.addon.HaAddon;
import org.talleto.addon.replication.core.remote.RemoteReplicationProducer;
import org.talleto.addon.replication.event.ChannelType;
import org.talleto.addon.replication.event.OutboundReplicationChannel;
import org.talleto.addon.replication.event.ReplicationChannelListener;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.addon.replication.event.ReplicationEventQueueWorkItem;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.addon.replication.event.ReplicationOwnerModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.version.ArtifactoryVersion;
import org.talleto.version.ArtifactoryVersionProvider;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams replication events over an output stream to a pull replication instance.
 */
@SuppressWarnings("Duplicates")
public class StreamingOutboundReplicationChannel implements OutboundReplicationChannel {
    private static final Logger log = LoggerFactory.getLogger(StreamingOutboundReplicationChannel.class);

    /**
     * Bounded to maxReplicationQueueItems; only putEvent adds to it and only getNextEventAsJson
     * removes from it.
     */
    private final BlockingDeque<ReplicationEventQueueWorkItem>
            eventQueueItems;

    private final int maxReplicationQueueItems = ConstantValues.maxEventReplicationQueueItems.getInt();

    private final String repoKey;
    private final String owner;
    private final String channelUuid;
    private final ReplicationEventsByVersionAdapter replicationEventsByVersionAdapter;

    private ObjectMapper objectMapper;

    private HaAddon haAddon;
    /**
     * Volatile because destroy runs on a different thread from the write loop that reads it; only
     * the constructor ever sets it to true.
     */
    private volatile boolean keepGoing;
    private String pathPrefix;

    StreamingOutboundReplicationChannel(ObjectMapper objectMapper, String repoKey, String owner, HaAddon haAddon,
            ArtifactoryVersion artifactoryVersion, String pathPrefix) {



        this.objectMapper = objectMapper;
        this.repoKey = repoKey;
        this.owner = owner;
        this.haAddon = haAddon;
        this.pathPrefix = pathPrefix;

        this.keepGoing = true;
        this.eventQueueItems = new LinkedBlockingDeque<>(maxReplicationQueueItems);

        // A fresh random UUID per channel tells apart two subscriptions that share the same repo
        // key and owner in registration, removal and getUuid.
        this.channelUuid = UUID.randomUUID().toString();

        // Registration happens here, so the channel is announced to the HA addon before write is
        // ever called.
        this.haAddon.propagateReplicationListener(new ReplicationOwnerModel(repoKey, owner,
                channelUuid, ChannelType.outboundCluster.name(), pathPrefix));

        replicationEventsByVersionAdapter = new ReplicationEventsByVersionAdapter(artifactoryVersion);

    }


    /**
     * the channel caller sets the output stream and this method continuously sends the event using it until
     * it is stopped
     * @param outputStream The output stream of the http connection
     */
    @Override
    public void write(OutputStream outputStream) {
        try (Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {

            // Each pass blocks for at most seven seconds in getNextEventAsJson, so a cleared
            // keepGoing ends the loop within that time even when no events arrive; a null result,
            // from a timeout or an unserializable event, writes nothing.
            while (keepGoing) {
                String json = getNextEventAsJson();
                if (json != null) {
                    // Flushing after every event pushes it through the buffer to the replica at
                    // once instead of waiting for the buffer to fill.
                    out.write(json);
                    out.flush();
                }
            }

            // when we finish sending events we use the -1 code to be able to indicate to the receiver
            // we have shutdown and cleanly close the connection. with out this, the client can't distinguish
            // between disconnect and shutdown
            outputStream.write(-1);
            outputStream.flush();

        } catch (ClientAbortException abortException) {
            // this happens when the client disconnects unexpectedly
            log.debug("Subscribed replication channel connection lost due to remote client abortion.", abortException);

        } catch (Exception e) {
            // Also catches the RuntimeException that getNextEventAsJson throws on an IOException.
            log.error("Subscribed replication channel connection lost.", e);

        } finally {
            // Runs on every exit path, normal or failing, so the loop is marked stopped and the
            // listener drops this channel.
            keepGoing = false;
            notifyChannelRemoved();
            // the stream is closed by the try above
            IOUtils.closeQuietly(outputStream);
        }
    }

    private void notifyChannelRemoved() {
        ReplicationOwnerModel me = new ReplicationOwnerModel(
                repoKey,
                owner,
                channelUuid,
                getChannelType().toString(),
                pathPrefix);

        // The listener is looked up from the application context at removal time rather than held
        // in a field.
        ContextHelper.get().beanForType(ReplicationChannelListener.class).removeReplicationChannel(me);
    }

    @Override
    public void destroy() {
        // Only signals the write loop, which ends and closes the stream on its next check; the
        // removal model uses the current member's server id as owner.
        keepGoing =  false;
        haAddon.propagateRemoveReplicationListener(new ReplicationOwnerModel(repoKey, haAddon.getCurrentMemberServerId(),
                channelUuid, ChannelType.outboundCluster.name(), pathPrefix));
    }

    @Override
    public String getUuid() {
        return channelUuid;
    }

    @Override
    public String getRepoKey() {
        return this.repoKey;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    @Override
    public String getOwner() {
        return this.owner;
    }

    @Override
    public void handleReplicationEvents(ReplicationEventQueueWorkItem events) {
        // Version adaptation runs first, so the path filter below sees only events the replica can
        // accept.
        ReplicationEventQueueWorkItem eventsToSend = replicationEventsByVersionAdapter.getEventsByVersion(events);
        log.trace("adding outbound {} events for {}", getEventsCount(eventsToSend), repoKey);
        // With a null or empty event list the filter is skipped and the item is enqueued as is; an
        // item whose events all miss the prefix is still enqueued with an empty list.
        if (getEventsCount(eventsToSend) > 0) {
            eventsToSend.setEvents(eventsToSend.getEvents().stream()
                    .filter(this::filterReplicationEventByPathPrefix)
                    .collect(Collectors.toList()));
        }
        putEvent(eventsToSend);
    }

    private boolean filterReplicationEventByPathPrefix(ReplicationEventQueueItem event) {
        return RemoteReplicationProducer.isPathPrefixMatch(pathPrefix, event.getPath());
    }

    public String getNextEventAsJson() {
        try {

            ReplicationEventQueueWorkItem nextEvent = eventQueueItems.pollFirst(7, TimeUnit.SECONDS);

            if (nextEvent == null) {
                return null;
            }

            // The CRLF after each JSON object lets the receiver split the stream into one event
            // per line.
            return objectMapper.writeValueAsString(nextEvent) + "\r\n";

        } catch (InterruptedException e) {
            log.warn("Could not gent next event for remote replication channel.", e);
            // Clearing keepGoing ends the write loop, and restoring the interrupt flag keeps the
            // interrupt visible to the thread's caller.
            keepGoing = false;
            Thread.currentThread().interrupt();
        } catch (JsonProcessingException e) {
            // The item has already been removed from the queue, so an event that fails to
            // serialize is dropped and null is returned.
            log.warn("Could not gent next event for remote replication channel.", e);
        } catch (IOException e) {
            // Wrapped unchecked so it reaches write's general catch, which ends the channel.
            throw new RuntimeException("Can't get next event for remote replication channel.", e);
        }

        return null;
    }

    @Override
    public void reload(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        // do nothing
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.outboundStream;
    }


    public void putEvent(ReplicationEventQueueWorkItem eventQueueItem) {
        // Check and put run under the channel's lock and only this method adds, so between them
        // the size can only shrink and put never waits for space; when the queue is already full
        // the item is discarded without logging.
        synchronized (this) {
            if (eventQueueItems.size() < maxReplicationQueueItems) {
                try {
                    eventQueueItems.put(eventQueueItem);
                } catch (InterruptedException e) {
                    log.error("Unable to add event to replication stream.", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private int getEventsCount(ReplicationEventQueueWorkItem eventsToSend) {
        if (eventsToSend.getEvents() == null) {
            return 0;
        }
        return eventsToSend.getEvents().size();
    }

    /**
     * Shapes outgoing events for the replica's version: when that version cannot handle folder
     * property-change events, those are removed and every remaining event has its isFile value
     * cleared.
     */
    private static class ReplicationEventsByVersionAdapter {
        private static final ArtifactoryVersion NEW_VERSION_SUPPORTING_FOLDER_PROPERTIES_CHANGED = ArtifactoryVersionProvider.v7102m001.get();
        private static final ArtifactoryVersion OLD_VERSION_SUPPORTING_FOLDER_PROPERTIES_CHANGED = ArtifactoryVersionProvider.v6230m013.get();
        private static final ArtifactoryVersion NEW_VERSION_NOT_SUPPORTING_FOLDER_PROPERTIES_CHANGED = ArtifactoryVersionProvider.v700.get();
        private final ArtifactoryVersion artifactoryVersion;

        ReplicationEventsByVersionAdapter(ArtifactoryVersion artifactoryVersion) {
            this.artifactoryVersion = artifactoryVersion;
        }

        ReplicationEventQueueWorkItem getEventsByVersion(ReplicationEventQueueWorkItem events) {
            // Items with no repo key or no event list pass through unchanged, skipping both
            // filtering and adaptation.
            if (events.getRepoKey() == null || events.getEvents() == null) {
                return events;
            }

            List<ReplicationEventQueueItem> queueItems =
                    events.getEvents().stream()
                            .filter(this::shouldSendEvent)
                            .map(this::adaptEventQueueItemToVersion)
                            .collect(Collectors.toList());
            return new ReplicationEventQueueWorkItem(events.getRepoKey(), queueItems);
        }

        private boolean isVersionSupportFolderPropertiesChangeEvents() {
            // Supported from NEW_VERSION_SUPPORTING_FOLDER_PROPERTIES_CHANGED on, or from
            // OLD_VERSION_SUPPORTING_FOLDER_PROPERTIES_CHANGED up to but excluding
            // NEW_VERSION_NOT_SUPPORTING_FOLDER_PROPERTIES_CHANGED; a null version, an older one,
            // or one between the two NEW_ constants is not.
            return artifactoryVersion != null
                    && (
                    artifactoryVersion.afterOrEqual(NEW_VERSION_SUPPORTING_FOLDER_PROPERTIES_CHANGED) ||
                            (artifactoryVersion.before(NEW_VERSION_NOT_SUPPORTING_FOLDER_PROPERTIES_CHANGED) &&
                                    artifactoryVersion.afterOrEqual(OLD_VERSION_SUPPORTING_FOLDER_PROPERTIES_CHANGED))
            );
        }

        private ReplicationEventQueueItem adaptEventQueueItemToVersion(ReplicationEventQueueItem eventQueueItem) {
            if (!isVersionSupportFolderPropertiesChangeEvents()) {
                return eventQueueItem.withIsFile(null);
            }
            return eventQueueItem;
        }

        private boolean shouldSendEvent(ReplicationEventQueueItem eventQueueItem) {
            if (eventQueueItem.getEventType() == ReplicationEventType.PROPERTY_CHANGE) {
                // A property change on a file is always sent; on a folder, with isFile false, only
                // if the version supports folder property-change events.
                return eventQueueItem.getIsFile() || isVersionSupportFolderPropertiesChangeEvents();
            }
            return true;
        }
    }
}
