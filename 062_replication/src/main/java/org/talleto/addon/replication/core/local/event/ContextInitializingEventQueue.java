package org.talleto.addon.replication.core.local.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.InternalReplicationService;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.counter.EventReplicationCounter;
import org.talleto.addon.replication.core.context.server.LocalServerInfo;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context initializing event queue of a local replication. Manages the life cycle of its local replication context,
 * creating and updating the context before execution to ensure the context is up to date.
 */
public class ContextInitializingEventQueue {

    private static final Logger log = LoggerFactory.getLogger(ContextInitializingEventQueue.class);

    /**
     * False means the next offer or target lookup must initialize the context through the
     * replication service first.
     */
    private AtomicBoolean contextInitialized = new AtomicBoolean();

    private ReplicationContext<LocalReplicationSettings> context;
    private EventQueue queue;

    /**
     * Only builds the context. Initializing it against the target is deferred to the first queue
     * action, which also retries it if it fails.
     */
    ContextInitializingEventQueue(LocalReplicationDescriptor descriptor) {
        log.debug("Creating the local replication event queue configuration of '{}'", descriptor.getRepoKey());

        context = new ReplicationContext<>();
        context.artifactoryContext = InternalContextHelper.get();
        context.statusHolder = new BasicStatusHolder();
        context.statusHolder.setVerbose(true);
        context.counter = new EventReplicationCounter();
        context.settings = new LocalReplicationSettings(descriptor);
        context.local = new LocalServerInfo();
        // Records the license key hash in use now. A later change to that hash forces the context
        // to be reinitialized.
        updateLocalContextLicenseKey();

        contextInitialized.set(false);
    }

    private void updateLocalContextLicenseKey() {
        context.local.licenseKeyHash = currentConfiguredLicenseKey();
    }

    /**
     * Reinitializes only when the settings differ or the license key hash changed. Otherwise the
     * current context and queue are kept.
     */
    void updateContext(LocalReplicationDescriptor descriptor) {
        // Create settings from the descriptor passed - to check if we need to reinitialize
        LocalReplicationSettings newSettings = new LocalReplicationSettings(descriptor);

        if (contextRequiresUpdate(newSettings)) {
            log.debug("Updating the local replication event queue configuration of '{}'", descriptor.getRepoKey());
            context.settings = newSettings;
            updateLocalContextLicenseKey();
            // By manipulating the atomic reference to false, this will 'signal' to the next queue action that it should
            // prepare a new context before executing it
            contextInitialized.compareAndSet(true, false);
            initContextAndQueue();
        }
    }

    boolean offer(ExecutorService pool, EventQueueItem queueItem) {
        // Check if the context needs to be initialized first
        if (!contextInitialized.get()) {
            initContextAndQueue();
        }

        // Offer the event to the queue only if the context was successfully initialized
        if (contextInitialized.get()) {
            return queue.offer(pool, queueItem);
        }

        return false;
    }

    ReplicationTargetInfo getTargetServerInfo() {
        if (!contextInitialized.get()) {
            initContextAndQueue();
        }

        // Returns empty URL and repo key values when the target is still unknown, for example
        // after a failed initialization.
        return context != null && context.target != null ?
                new ReplicationTargetInfo(context.target.instanceUrl, context.target.repoKey) :
                new ReplicationTargetInfo("", "");
    }

    private boolean contextRequiresUpdate(LocalReplicationSettings newSettings) {
        // Check if the settings of this local replication were modified
        if (!context.settings.equals(newSettings)) {
            // Since the stored settings don't match the new ones, they need to be updated
            return true;
        }
        // Check that the license key hash didn't change since the context was initialized.
        // This means that the local settings didn't change, however the target settings may not be the same because
        // of a license key change.
        if (licenseKeyWasModified()) {
            return true;
        }

        return false;
    }

    private boolean licenseKeyWasModified() {
        String currentRecordedLicenseKey = context.local.licenseKeyHash;
        // The recorded hash is set in the constructor and on every update, so it is not null here
        // unless the configured hash is null.
        return !currentRecordedLicenseKey.equals(currentConfiguredLicenseKey());
    }

    private String currentConfiguredLicenseKey() {
        return InternalContextHelper.get().beanForType(AddonsManager.class).getLicenseKeyHash();
    }

    /**
     * Synchronized, with the flag checked again inside, so threads racing here initialize the
     * context only once.
     */
    private synchronized void initContextAndQueue() {
        if (!contextInitialized.get()) {
            try {
                InternalReplicationService replicationService = InternalContextHelper.get().beanForType(
                        InternalReplicationService.class);
                replicationService.initLocalReplicationContext(context);
            } catch (Exception e) {
                String repoKey = context.settings.getRepoPath().getRepoKey();
                log.error("Unable to initialize the replication event queue context for the repository '{}': {}",
                        repoKey, e.getMessage());
                log.debug("Unable to initialize the replication event queue context for the repository '" + repoKey +
                        "'.", e);
                // Leaves the flag false, so the next queue action retries initialization.
                contextInitialized.set(false);
                return;
            }

            // The existing queue keeps its pending events and only gets the new context. This
            // avoids losing queued events when settings change.
            if (queue == null) {
                queue = new EventQueue(context);
            } else {
                queue.setContext(context);
            }
            contextInitialized.set(true);
        }
    }
}
