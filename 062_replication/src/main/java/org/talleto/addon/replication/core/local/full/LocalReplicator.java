/*
 * Runs a full replication of one local repository path on the calling thread and returns its
 * status. It builds a ReplicationContext from the settings, a full-replication counter and a
 * verbose status holder, then runs LocalReplicationProducer. Afterwards it closes the request
 * executor and records a summary of counts, errors and warnings, prefixed with a label derived
 * from the target URL.
 */
package org.talleto.addon.replication.core.local.full;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.FullReplicationCounter;
import org.talleto.addon.replication.core.context.counter.ReplicationCounter;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalReplicator {
    private static final Logger log = LoggerFactory.getLogger(LocalReplicator.class);

    /**
     * Runs a full local replication of the configured repository path
     *
     * @param replicationSettings the configuration
     * @return the results of the replication
     */
    public BasicStatusHolder replicate(LocalReplicationSettings replicationSettings) {
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        statusHolder.setVerbose(true);
        statusHolder.status("Starting local folder replication for '" + replicationSettings.getRepoPath().getRepoKey()
                + "'.", log);
        // The counter is labelled with the replicated repository path in string form.
        ReplicationCounter counter = new FullReplicationCounter(replicationSettings.getRepoPath().toPath());
        ReplicationContext<LocalReplicationSettings> context = new ReplicationContext<>();
        context.artifactoryContext = InternalContextHelper.get();
        context.settings = replicationSettings;
        context.counter = counter;
        context.statusHolder = statusHolder;
        LocalReplicationProducer localReplicationProducer = new LocalReplicationProducer(context);
        // run is called directly instead of on a thread, so this method blocks until the producer
        // finishes.
        localReplicationProducer.run();
        // The request executor the producer made is not used after its run
        IOUtils.closeQuietly(context.requestExecutor);
        String summaryMessage = counter.finished("local ");
        int errors = statusHolder.getErrors().size();
        int warnings = statusHolder.getWarnings().size();
        // The error and warning counts are appended only when at least one of them is non-zero.
        if (errors != 0 || warnings != 0) {
            summaryMessage += errors + " errors and " + warnings + " warnings were produced "
                    + "during the process.";
        }
        String completedMessage =
                context.settings.getUrl().replaceAll("^(http|https)://", "").replaceAll("/|:", "_")
                        + " " + summaryMessage;
        statusHolder.status(completedMessage, log);
        return statusHolder;
    }
}
