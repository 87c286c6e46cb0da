/*
 * Runs remote replication for one settings object through a single producer built once in the
 * constructor. Each replicate call installs a fresh counter and status holder, sets the strategy,
 * and runs the producer. Full replication reports a summary into the status holder, while event
 * replication discards its status. Settings and producer are shared by every call, so an event
 * call's path and strategy remain on the settings afterwards.
 */
package org.talleto.addon.replication.core.remote;

import org.talleto.addon.replication.RemoteReplicationSettings;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.core.BaseReplicationProducer;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.BasicReplicationCounter;
import org.talleto.addon.replication.core.context.counter.EventReplicationCounter;
import org.talleto.addon.replication.core.context.counter.ReplicationCounter;
import org.talleto.addon.replication.event.ReplicationEventQueueItem;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteReplicator {

    private static final Logger log = LoggerFactory.getLogger(RemoteReplicator.class);

    private RemoteReplicationSettings replicationSettings;
    private BaseReplicationProducer<RemoteReplicationSettings> remoteReplicationProducer;

    public RemoteReplicator(RemoteReplicationSettings replicationSettings,
            RemoteReplicationProducerFactory producerFactory) {
        this.replicationSettings = replicationSettings;

        // A null factory falls back to the standard RemoteReplicationProducer constructor.
        if (producerFactory == null) {
            producerFactory = RemoteReplicationProducer::new;
        }

        // The context carries the application context and the same settings instance, so changes
        // later made to replicationSettings are seen by the producer.
        ReplicationContext<RemoteReplicationSettings> context = new ReplicationContext<>();
        context.artifactoryContext = InternalContextHelper.get();
        context.settings = replicationSettings;

        this.remoteReplicationProducer = producerFactory.create(context);

    }

    public BasicStatusHolder replicate() {
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        statusHolder.setVerbose(true);
        replicate(statusHolder);
        return statusHolder;
    }

    /**
     * Runs a FULL replication of the configured repo path, writing progress and a summary into the
     * given holder.
     */
    public void replicate(BasicStatusHolder statusHolder) {
        ReplicationCounter counter = new BasicReplicationCounter(replicationSettings.getRepoPath().toPath());
        remoteReplicationProducer.setReplicationCounter(counter);
        remoteReplicationProducer.setStatusHolder(statusHolder);
        statusHolder.status(
                "Starting remote folder replication for '" + replicationSettings.getRepoPath().getRepoKey() + "'.", log);

        replicationSettings.setReplicationStrategy(ReplicationStrategy.FULL);

        remoteReplicationProducer.run();

        // A non-zero error or warning count is appended to the counter's summary, e.g. 2 errors
        // and 0 warnings add " 2 errors and 0 warnings were produced during the process."
        String summaryMessage = counter.finished("remote");
        int errors = statusHolder.getErrors().size();
        int warnings = statusHolder.getWarnings().size();
        if (errors != 0 || warnings != 0) {
            summaryMessage +=
                    " " + errors + " errors and " + warnings + " warnings were produced during the process.";
        }
        statusHolder.status(summaryMessage, log);
    }

    /**
     * Replicates one event path: the settings' repo path is overwritten before the run and stays
     * changed afterwards.
     */
    public void replicate(RepoPath path, ReplicationEventQueueItem event) {
        BasicStatusHolder status = new BasicStatusHolder();
        status.setVerbose(true);

        replicationSettings.setRepoPath(path);
        // Each event run gets its own event counter and a fresh status holder that is not
        // returned, so the caller never sees its messages.
        remoteReplicationProducer.setReplicationCounter(new EventReplicationCounter());
        remoteReplicationProducer.setStatusHolder(new BasicStatusHolder());

        // Strategy, event type and file flag are set before run, which reads them from the shared
        // settings.
        replicationSettings.setReplicationStrategy(ReplicationStrategy.EVENT_BASED);
        replicationSettings.setEventType(event.getEventType());
        replicationSettings.setIsFile(event.getIsFile());

        remoteReplicationProducer.run();
    }
}
