/*
 * A file-based binary provider that records whether its store is usable and switches itself off
 * after failures. Failed existence checks, reads and deletes mark it inactive, and so do failed
 * writes other than network or client stream errors; a read of a missing binary is rethrown
 * unchanged. The callback service is notified only on the change from active to inactive.
 * Reactivation happens only in verifyState, which tryToActivate runs at most once per checkPeriod
 * milliseconds across threads. A writeEnabled parameter can make the store read-only, and its
 * verification then only checks that the folder exists.
 */
package org.talleto.addon.filestore.multiple;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.concurrent.ConcurrentBufferInputStreamException;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClientInputStreamException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.providers.FileBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.tools.StreamLengthMissMatchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "state-aware")
public class StateAwareFileBinaryProviderImpl extends FileBinaryProviderImpl implements StateAwareBinaryProvider {

    private static final Logger log = LoggerFactory.getLogger(StateAwareFileBinaryProviderImpl.class);

    /**
     * Starting at 0 makes the first tryToActivate call pass the period check for any ordinary
     * checkPeriod.
     */
    private AtomicLong lastCheck = new AtomicLong(0L);

    // Volatile so every thread sees the current state; the active-to-inactive transition is synchronized
    private volatile boolean active = true;
    /**
     * Stays true unless a non-blank writeEnabled parameter says otherwise.
     */
    private boolean writeEnabled = true;
    /**
     * Milliseconds, since it is compared with differences of currentTimeMillis.
     */
    private long checkPeriod;

    @Override
    public void initialize() {
        // Parameters are read first so writeEnabled and checkPeriod are already set while the
        // parent initialization runs.
        initParams();
        super.initialize();
    }

    private void initParams() {
        checkPeriod = getLongParam("checkPeriod");
        if (StringUtils.isNotBlank(getParam("writeEnabled"))) {
            writeEnabled = getBooleanParam("writeEnabled");
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        try {
            return super.exists(binaryElement);
        } catch (Exception e) {
            // The file path serves only the log message; the whole store is deactivated.
            markInactive(getFile(binaryElement.getSha1()), e);
            throw e; // pass exception back up the chain
        }
    }

    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        try {
            // Do not mark inactive as this might simply be the case one of the sharded won't have the sha1
            return super.getStream(request);
        } catch (BinaryNotFoundException notFound) {
            // A missing binary is expected on a shard, so it must not deactivate the store.
            throw notFound;
        } catch (Exception e) { //TODO: it is too broad , find a way to relate only on io exception
            markInactive(getFile(request.getSha1()), e);
            throw e;
        }
    }

    @Override
    @Nonnull
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        try {
            // The resulting BinaryStorageException falls into the rethrow-only catch, so write
            // attempts never mark a read-only store inactive.
            if (!writeEnabled) {
                log.error("Write operations for binary provider {} are inactive, therefore, can't add new binaries",
                        binariesDir);
                throw new BinaryStorageException("Write operations on " + binariesDir.getAbsolutePath() +
                        " are inactive since write is disabled.");
            }
            return super.addStream(binaryStream);
        } catch (SocketException |
                SocketTimeoutException |
                EOFException |
                StreamLengthMissMatchException |
                ClientInputStreamException |
                BinaryStorageException bse) {
            // rethrow without marking this store as inactive.
            throw bse;
        } catch (Exception e) { //TODO: it is too broad , find a way to relate only on io exception
            // Any exception not listed above deactivates the store, while stream, socket and
            // client failures are passed through.
            markInactive(getBinariesDir(), e);
            throw e;
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        try {
            return super.delete(request);
        } catch (Exception e) { // mark store inactive on any error
            markInactive(getFile(request.getSha1()), e);
            throw e;
        }
    }

    public boolean isAccessible() {
        // Accessibility checks may trigger a re-verification as a side effect.
        return tryToActivate();
    }

    @Override
    public void verifyState() {
        try {
            // A read-only store skips the parent's verification and only needs its folder to
            // exist.
            if (!writeEnabled) {
                if (!getBinariesDir().exists())
                    throw new BinaryStorageException("Could not find file store folder '"
                            + getBinariesDir().getAbsolutePath() + "'");
            } else {
                super.verifyState();
            }
            // Passing verification is the only path that sets active back to true.
            if (!active) {
                active = true;
                log.info("Binary store {} activated!", binariesDir.getAbsolutePath());
            }
        } catch (Exception e) {
            // A failed verification is reported only if the store was still active.
            markInactive(binariesDir, e);
        }
    }

    void markInactive(File binariesDir, Exception e) {
        // This exception type points to a concurrency or remote issue, not a broken store.
        if (e instanceof ConcurrentBufferInputStreamException) {
            // don't deactivate file store as this is a concurrency problem or remote store issue
            return;
        }
        String msg = "Binary store " + binariesDir.getAbsolutePath() + " deactivated due to: " + e.getMessage();
        // The stack trace is logged only when debug is enabled, still at error level.
        if (log.isDebugEnabled()) {
            log.error(msg, e);
        } else {
            log.error(msg);
        }
        deactivate(e);
    }

    private void deactivate(Exception e) {
        // notify the callback service only on the transition from active to inactive
        boolean before;
        // Reading and clearing the flag under the lock means only one of several failing threads
        // sees true and sends the notification.
        synchronized (this) {
            before = active;
            active = false;
        }
        if (before) {
            ProviderMetaData metadata = getProviderMetaData();
            getCallbackService().notifyError(metadata.getId(), metadata.getType(), e);
        }
    }

    @Override
    public boolean tryToActivate() {
        long lastCheckTime = lastCheck.longValue();
        // compareAndSet lets one thread per period run verifyState; e.g. with checkPeriod 30000
        // and the last check at 0, two callers at 40000 both pass the time test, but only the
        // winner of the CAS verifies, and the other returns the current flag.
        if (System.currentTimeMillis() - lastCheckTime > checkPeriod &&
                lastCheck.compareAndSet(lastCheckTime, System.currentTimeMillis())) {
            verifyState();
        }
        return active;
    }

    @Override
    public boolean isReadActive() {
        return active;
    }

    @Override
    public boolean isWriteActive() {
        // A read-only store reports no write capacity whatever its read state.
        if (!writeEnabled) {
            return false; //return immediately
        }
        return isReadActive();
    }

    public void destroy() {
        // nothing to destroy
    }
}
