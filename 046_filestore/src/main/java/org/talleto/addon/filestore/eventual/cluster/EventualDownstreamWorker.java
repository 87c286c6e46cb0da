/*
 * Applies the newest pending action for one checksum to the next provider, deciding by whether the
 * checksum still exists in the whole binary store. It takes the checksum's lock without waiting
 * and returns SKIPPED if the lock is held elsewhere. It then handles the add or delete and, for
 * any result other than SKIPPED, removes the checksum's recorded actions from local storage. Once
 * taken, the lock is released in the finally block, and exceptions are logged and rethrown into
 * the dispatcher's future.
 */
package org.talleto.addon.filestore.eventual.cluster;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs a set of actions on the downstream providers.
 */
class EventualDownstreamWorker implements Callable<EventualDownstreamWorker.ActionResult> {

    private static final Logger log = LoggerFactory.getLogger(EventualDownstreamWorker.class);

    private final String sha1;
    private final ChecksumActions actions;
    private final EventualClusterBinaryProvider eventualProvider;
    private final BinaryProvider downstreamProvider;

    EventualDownstreamWorker(ChecksumActions actions, EventualClusterBinaryProvider eventualProvider) {
        this.actions = actions;
        this.sha1 = actions.getSha1();
        this.eventualProvider = eventualProvider;
        this.downstreamProvider = eventualProvider.next();
    }

    @Override
    public ActionResult call() throws Exception {
        ActionResult result = ActionResult.SKIPPED;
        if (!eventualProvider.getLockingMap().tryToLock(sha1, 0, TimeUnit.MILLISECONDS)) {
            return result;
        }
        try {
            // Only the newest action decides; earlier ones are removed along with it when the
            // result isn't SKIPPED.
            EventualAction latestAction = actions.lastAction();
            log.debug("Triggered on {}. Latest action is {}: ", sha1, latestAction);
            boolean existsInBinaryStore = eventualProvider.existsInBinaryStore(sha1);
            if (latestAction.isAdd()) {
                result = handleAdd(existsInBinaryStore, latestAction);
            } else {
                result = handleDelete(existsInBinaryStore);
            }
            if (result != ActionResult.SKIPPED) {
                removeActions(actions);
            }
            return result;
        } catch (Exception e) {
            log.error("EventualDownstreamWorker caught error while operating on actions for sha1 {}:", sha1, e);
            throw e;
        } finally {
            eventualProvider.getLockingMap().unlock(sha1);
        }
    }

    private ActionResult handleAdd(boolean existsInBinaryStore, EventualAction latestAction) throws IOException {
        if (existsInBinaryStore) {
            log.trace("{} exists in binary store and latest action is add. Performing add...", sha1);
            BinaryElementRequestImpl request = new BinaryElementRequestImpl(sha1);
            if (downstreamProvider.exists(request).exists()) {
                // The next provider already has the binary, so nothing is pushed and the actions
                // can be dropped.
                return ActionResult.REMOVED_ACTIONS;
            }
            addBinaryToDownstream(latestAction);
            return ActionResult.ADDED;
        }
        log.trace("{} doesn't exist in binary store and latest action is add", sha1);
        // An add for a missing binary is retried on later rounds until it is older than
        // addStalePeriod; with the default 300000 ms, an add stamped at T is dropped on the first
        // run after T+300000.
        if (System.currentTimeMillis() - latestAction.getTimestamp() > eventualProvider.getConfig().getAddStalePeriod()) {
            log.trace("{} passed the retry threshold, removing related actions", sha1);
            return ActionResult.REMOVED_ACTIONS;
        }
        log.trace("{} waiting for next run", sha1);
        return ActionResult.SKIPPED;
    }


    private ActionResult handleDelete(boolean existsInBinaryStore) {
        if (!existsInBinaryStore) {
            log.trace("{} does not exist in binary store and latest action is delete. Performing delete...", sha1);
            deleteBinaryFromDownstream();
            return ActionResult.DELETED;
        }
        log.trace("{} exists in binary store and latest action is delete. Skipping...", sha1);
        // The binary is still in the store, so the delete is abandoned instead of removing a
        // binary still in use downstream.
        return ActionResult.REMOVED_ACTIONS;
    }

    private void removeActions(ChecksumActions actions) {
        log.debug("Removing actions on {}: {}", sha1, actions);
        eventualProvider.getStorage().removeActions(actions);
    }

    private void addBinaryToDownstream(EventualAction action) throws IOException {
        File file = eventualProvider.getStorage().getFile(action);
        try (PreProcessChecksumBinaryStream stream = new PreProcessChecksumBinaryStream(file)) {
            // The stream is closed by try-with-resources even if the downstream add throws.
            downstreamProvider.addStream(stream);
        }
    }

    private void deleteBinaryFromDownstream() {
        downstreamProvider.delete(new BinaryElementRequestImpl(sha1));
    }

    public enum ActionResult {
        ADDED,
        DELETED,
        /**
         * SKIPPED is the only result that leaves the actions in place for another attempt.
         */
        SKIPPED,
        REMOVED_ACTIONS
    }
}
