// Stand-in for the maker's binary-store library: the binary store: builds the chain from its configuration, keeps it, tells the providers of the
// context and the cluster, and answers what they ask; the host program supplies its context and the Access client.
package org.jalrenor.storage.binstore.ifc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.ChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderOptimizationSupport;
import org.jalrenor.storage.binstore.providers.builder.BinaryProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BinaryProviderManagerBase implements BinaryProviderManager {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderManagerBase.class);

    private final BinaryStoreContext binaryStoreContext;
    private final List<ContextListener> contextListeners = new CopyOnWriteArrayList<>();
    private final List<ClusterChangesListener> clusterListeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean optimizationNeeded = new AtomicBoolean();
    private volatile BinaryProviderBase firstBinaryProvider;
    private volatile boolean contextCreated;

    protected BinaryProviderManagerBase(BinaryStoreContext binaryStoreContext) {
        this.binaryStoreContext = binaryStoreContext;
    }

    /**
     * Builds the chain that the configuration gives (its top provider), replacing the one there was.
     */
    public void initialize(ProviderMetaData chain) {
        BinaryProviderBase old = firstBinaryProvider;
        firstBinaryProvider = BinaryProviderFactory.buildProviders(chain, this);
        if (old != null) {
            BinaryProviderFactory.destroy(old);
        }
    }

    @Override
    public BinaryProviderBase getFirstBinaryProvider() {
        if (firstBinaryProvider == null) {
            throw new IllegalStateException("The binary store has no provider chain yet");
        }
        return firstBinaryProvider;
    }

    @Override
    public BinaryStream createBinaryStream(InputStream in, Map<String, String> headers) {
        return new ChecksumBinaryStream(new ClientStream(in), headers);
    }

    @Override
    public BinaryStream createBinaryStream(InputStream in) {
        return new ChecksumBinaryStream(in);
    }

    @Override
    public BinaryElement createBinaryElement(String sha1, String sha2, String md5, long length) {
        return new BinaryElementImpl(sha1, sha2, md5, length);
    }

    @Override
    public void writeFileListToStream(String subDir, Map<String, String> headers, OutputStream out)
            throws IOException {
        ObjectOutputStream objects = new ObjectOutputStream(out);
        BinaryProviderBase first = getFirstBinaryProvider();
        if (first instanceof BinaryProviderFileCollectionSupport) {
            ((BinaryProviderFileCollectionSupport) first).collectFiles(subDir, headers, objects);
        }
        objects.flush();
    }

    /**
     * Every state-aware provider of the chain (down the next links and into sub-providers) must be active.
     */
    @Override
    public void ping() {
        checkActive(getFirstBinaryProvider());
    }

    private void checkActive(BinaryProviderBase provider) {
        for (BinaryProviderBase current = provider; current != null; current = nextOrNull(current)) {
            if (current instanceof StateAwareBinaryProvider && !((StateAwareBinaryProvider) current).tryToActivate()) {
                throw new BinaryStorageException("Binary provider " + current.getId() + " is not active");
            }
            for (BinaryProviderBase sub : current.getSubBinaryProviders()) {
                checkActive(sub);
            }
        }
    }

    private static BinaryProviderBase nextOrNull(BinaryProviderBase provider) {
        BinaryProviderBase next = provider.next();
        return next instanceof org.jalrenor.storage.binstore.providers.base.EmptyBinaryProvider ? null : next;
    }

    @Override
    public BinaryStoreContext getBinaryStoreContext() {
        return binaryStoreContext;
    }

    /**
     * A listener registered after the context came up is told at once.
     */
    @Override
    public void registerContextListener(ContextListener listener) {
        contextListeners.add(listener);
        if (contextCreated) {
            listener.contextCreated();
        }
    }

    @Override
    public void registerClusterChangedListener(ClusterChangesListener listener) {
        clusterListeners.add(listener);
    }

    /**
     * The host's context is up: tell the providers that asked.
     */
    public void contextCreated() {
        contextCreated = true;
        contextListeners.forEach(ContextListener::contextCreated);
    }

    /**
     * The host's context goes down: tell the providers, then destroy the chain.
     */
    public void contextDestroyed() {
        contextCreated = false;
        contextListeners.forEach(ContextListener::contextDestroyed);
        if (firstBinaryProvider != null) {
            BinaryProviderFactory.destroy(firstBinaryProvider);
        }
    }

    public void clusterChanged(List<ClusterNode> activeNodes) {
        clusterListeners.forEach(listener -> listener.clusterChanged(activeNodes));
    }

    @Override
    public void notifyError(String providerId, String providerType) {
        log.error("Binary provider {} ({}) failed", providerId, providerType);
    }

    @Override
    public void notifyError(String providerId, String providerType, Exception e) {
        log.error("Binary provider {} ({}) failed: {}", providerId, providerType, e.getMessage());
        log.debug("", e);
    }

    @Override
    public void needOptimization() {
        optimizationNeeded.set(true);
    }

    /**
     * Rebalances the providers that can (when one asked for it, or when forced).
     */
    public void optimize(boolean force) {
        if (optimizationNeeded.getAndSet(false) || force) {
            optimize(getFirstBinaryProvider());
        }
    }

    private void optimize(BinaryProviderBase provider) {
        for (BinaryProviderBase current = provider; current != null; current = nextOrNull(current)) {
            if (current instanceof BinaryProviderOptimizationSupport) {
                ((BinaryProviderOptimizationSupport) current).optimize();
            }
        }
    }
}
