/*
 * Binary provider placed in front of next() that answers reads from pending actions in a local
 * eventual directory before falling through downstream. Writes go to that local storage and
 * deletes are recorded as delete actions. An EventualDispatcher, started on context creation,
 * pushes these actions downstream in the background. The active flag is rechecked against the
 * storage at most once per check period and is shared by the read and write checks. The dispatcher
 * reads the config that initialize loads, so contextCreated relies on initialize having run.
 */
package org.talleto.addon.filestore.eventual.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.StorageInfoImpl;
import org.jalrenor.storage.common.ConflictsGuard;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "eventual-cluster")
public class EventualClusterBinaryProvider extends BinaryProviderBase implements ContextListener, StateAwareBinaryProvider {

    private static final Logger log = LoggerFactory.getLogger(EventualClusterBinaryProvider.class);

    /**
     * Time in milliseconds of the last state check; starting at zero makes the first tryToActivate
     * call check at once.
     */
    private AtomicLong lastCheck = new AtomicLong(0L);

    /**
     * Starts true, so the provider reports itself active until a state check fails.
     */
    private boolean active = true;
    private EventualDispatcher dispatcher;
    private EventualStorage eventualStorage;
    private EventualConfig config;

    public void initialize() {
        try {
            config = new EventualConfig(getMutableBinaryProvider().getProviderMetaData().getParams());
            initializeStorage();
            // Registers for context callbacks only after config and storage are set, because
            // contextCreated builds the dispatcher from the config.
            getCallbackService().registerContextListener(this);
            log.debug("Eventual binary provider {} initialized: bin dir: {}", getId(), eventualStorage.getEventualDir().getAbsolutePath());
        } catch (IOException e) {
            throw new BinaryStorageException(e.getMessage(), e);
        }
    }

    public void contextCreated() {
        dispatcher = new EventualDispatcher(this);
        dispatcher.start();
    }

    public void contextDestroyed() {
        dispatcher.shutdown();
    }

    private void initializeStorage() throws IOException {
        String dataDir = config.getDataDir();
        File eventualDir = new File(dataDir, "eventual");
        eventualStorage = new EventualStorage(eventualDir);
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        ChecksumActions actions = eventualStorage.getActions(request.getSha1());
        if (actions.hasNoActions()) {
            return next().exists(request);
        }
        // Only the newest action decides; for example, an add followed by a later delete yields
        // DELETING.
        EventualAction latestAction = actions.lastAction();
        log.trace("{}: Found pending actions for {} during exists() call: {}", getId(), request.getSha1(), actions);
        if (latestAction.isDelete()) {
            log.debug("{} found latest pending action for {} during exists() call: {}. Responding with DELETING status.", getId(), request.getSha1(), latestAction);
            return addResponse(BinaryElementState.DELETING, request);
        }
        log.debug("{} found latest pending action for {} during exists() call: {}. Responding with PRESENT status.", getId(), request.getSha1(), latestAction);
        return addResponse(BinaryElementState.PRESENT, request);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) {
        ChecksumActions actions = eventualStorage.getActions(request.getSha1());
        if (actions.hasNoActions()) {
            return next().getStream(request);
        }
        EventualAction latestAction = actions.lastAction();
        log.debug("{}: Found pending actions for {}: {}", getId(), request.getSha1(), actions);
        // A pending delete hides the binary even if a downstream copy still exists.
        if (latestAction.isDelete()) {
            throw new BinaryNotFoundException("Binary is scheduled for deletion: " + request.getSha1());
        }
        try {
            log.debug("Returning file '{}' from local eventual storage: {} ", request.getSha1(), latestAction);
            File actionFile = eventualStorage.getFile(latestAction);
            return new FileInputStream(actionFile);
        } catch (FileNotFoundException e) {
            log.debug("File {} not found in the local storage. Trying to get the file from the next binary provider", latestAction);
            return next().getStream(request);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream in) throws IOException {
        return eventualStorage.addStream(in);
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        // Requests with the LOCAL_ONLY header report success without touching storage; otherwise
        // the result comes from recording a delete action.
        return request.getHeaders().containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName()) || eventualStorage.markForDeletion(request.getSha1());

    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        return StorageInfoImpl.createFrom(getStorage().getEventualDir());
    }

    public EventualStorage getStorage() {
        return eventualStorage;
    }

    ConflictsGuard<String> getLockingMap() {
        // Supplies the per-checksum lock that each worker takes, so two workers don't act on one
        // checksum at once.
        return getCallbackService().getBinaryStoreContext().getLockingMapFactoryProvider().getConflictsGuard();
    }

    EventualConfig getConfig() {
        return config;
    }

    boolean existsInBinaryStore(String sha1) {
        // Asks the whole binary store context, not just next(), whether the checksum exists.
        return getCallbackService().getBinaryStoreContext().exists(sha1);
    }

    @Override
    public boolean tryToActivate() {
        // compareAndSet lets only one thread that sees an expired period run verifyState. Others
        // return the current flag without waiting. With the default 15000 ms and a check at T, the
        // next check happens from T+15001.
        long l = lastCheck.longValue();
        if ((System.currentTimeMillis() - l > config.getActiveCheckPeriod()) &&
                lastCheck.compareAndSet(l, System.currentTimeMillis())) {
            verifyState();
        }
        return active;
    }

    @Override
    public boolean isWriteActive() {
        // Write activity follows read activity, so both share one state check.
        return isReadActive();
    }

    @Override
    public boolean isReadActive() {
        tryToActivate();
        return active;
    }

    /**
     * Stops the dispatcher and clears the flag; a later tryToActivate can set it true again once
     * the check period has passed and the storage check succeeds.
     */
    public void destroy() {
        contextDestroyed();
        active = false;
    }

    private void verifyState() {
        try {
            getStorage().verifyState();
            active = true;
        } catch (BinaryStorageException bse) {
            log.debug(bse.getMessage(), bse);
            deactivate(bse);
        }
    }

    private void deactivate(Exception e) {
        boolean before = active;
        active = false;
        if (before) {
            //Notify error only on transition from active to inactive
            ProviderMetaData metadata = getProviderMetaData();
            getCallbackService().notifyError(metadata.getId(), metadata.getType(), e);
        }
    }
}
