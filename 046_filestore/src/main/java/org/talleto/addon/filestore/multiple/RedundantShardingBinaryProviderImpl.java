/*
 * Stores each binary on several child providers, keeping as many copies as the redundancy setting
 * says. Reads try providers in the order a read strategy gives and fall through to next() when
 * none holds the file. Writes go to providers a write strategy picks, streamed by a concurrent
 * writer using a pooled executor or by a single-threaded writer, and extra copies beyond the
 * redundancy are then deleted. The strategies are built by reload(), which runs in initialize and
 * again after any failure in exists, getStream, delete or addStream. After garbage collection,
 * finished may run balance, which walks 256 hash-prefix shards and lets the write strategy add or
 * remove copies; initialize must run before any other call.
 */
package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filestore.multiple.concurrent.blocking.ConcurrentBufferInputStreamLeg;
import org.talleto.addon.filestore.multiple.concurrent.strategy.delete.DeleteAllStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.DeleteStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.ReadStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.read.RoundRobinReadStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.read.ZoneReadStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.write.FreeSpaceWriteStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.write.RoundRobinWriteStrategy;
import org.talleto.addon.filestore.multiple.concurrent.strategy.write.ZoneWriteStrategy;
import org.talleto.addon.filestore.multiple.writer.ConcurrentRedundancyStreamWriter;
import org.talleto.addon.filestore.multiple.writer.SingleThreadRedundancyStreamWriter;
import org.talleto.api.context.ContextHelper;
import org.talleto.binstore.BinaryInfo;
import org.talleto.io.checksum.Sha1Md5ChecksumInputStream;
import org.talleto.storage.StorageException;
import org.talleto.storage.binstore.GarbageCollectorInfo;
import org.talleto.storage.binstore.service.BinaryData;
import org.talleto.storage.binstore.service.BinaryNotFoundException;
import org.talleto.storage.binstore.service.BinaryProvider;
import org.talleto.storage.binstore.service.GarbageCollectorListener;
import org.talleto.storage.binstore.service.StateAwareBinaryProvider;
import org.talleto.storage.binstore.service.annotation.BinaryProviderClassInfo;
import org.talleto.storage.binstore.service.base.Balanceable;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;
import org.talleto.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redundant sharding binary provider
 */
@BinaryProviderClassInfo(nativeName = "redundant")
public class RedundantShardingBinaryProviderImpl
        extends BinaryProviderBase
        implements GarbageCollectorListener, StateAwareBinaryProvider, Balanceable {

    private static final Logger log = LoggerFactory.getLogger(RedundantShardingBinaryProviderImpl.class);

    /**
     * Number of children each binary should be stored on; initialize checks it is between 1 and
     * the number of children.
     */
    private int redundancy = 1;

    /**
     * Parsed in initialize from the readBehavior and writeBehavior params; the chosen constant
     * decides which strategy class reload() builds.
     */
    private ShardingReadWriteBehavior readBehavior, writeBehavior;
    /**
     * The three strategies are rebuilt together by reload() and are given this provider and the
     * current redundancy.
     */
    private WriteStrategy writeStrategy;
    private ReadStrategy readStrategy;
    private DeleteStrategy deleteStrategy;

    /**
     * Hands out executors for concurrent redundant writes; its size comes from the redundancy.
     */
    private ThreadPullManager threadPullManager;
    /**
     * Held in bytes because the config value is in KB, so the default 32 becomes 32768; both
     * writer kinds use it.
     */
    private int concurrentStreamBufferSize;
    /**
     * Defaults to true; when false, redundant writes use the single-threaded writer.
     */
    private boolean concurrentRedundancyStreamWriter;

    public void initialize() {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        if (!addonsManager.isHaLicensed()) {
            throw new RuntimeException("Redundant Sharding binary provider is supported only with HA license");
        }
        // Only exactly one child is rejected here; with zero children the default redundancy of 1
        // fails validateRedundancyValue instead.
        if (getSubBinaryProviders().size() == 1) {
            throw new RuntimeException("Redundant Sharding binary provider with one child is not supported");
        }
        // valueOf throws IllegalArgumentException for a name that is not an enum constant.
        this.readBehavior = ShardingReadWriteBehavior.valueOf(getParam("readBehavior",
                ShardingReadWriteBehavior.roundRobin.name()));
        this.writeBehavior = ShardingReadWriteBehavior.valueOf(getParam("writeBehavior",
                ShardingReadWriteBehavior.roundRobin.name()));
        redundancy = getIntParam("redundancy", 1);
        concurrentStreamBufferSize = getIntParam("concurrentStreamBufferKb", 32) * 1024;
        concurrentRedundancyStreamWriter = getBooleanParam("concurrentRedundancyStreamWriter", true);

        int minSpareUploaderExecutor = getIntParam("minSpareUploaderExecutor", 2);
        long uploaderCleanupIdleTime = getLongParam("uploaderCleanupIdleTime", 120 * 1000);

        // The executor manager is sized from the redundancy before that value is validated.
        threadPullManager = new ThreadPullManager(redundancy, minSpareUploaderExecutor, uploaderCleanupIdleTime);
        // Strategies are built before validation, so a bad redundancy still reaches the strategy
        // constructors before initialize throws.
        reload();
        validateRedundancyValue();
        // The GC listener is registered only with redundancy above 1, so finished and its balance
        // run only when copies are kept.
        if (redundancy > 1) {
            getBinaryStoreServices().addGCListener(this);
        }
    }

    @Override
    public boolean exists(String sha1) {
        try {
            //Check if the file exists in one of the sub providers
            for (BinaryProviderBase provider : readStrategy.getProviders()) {
                if (provider.exists(sha1)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            // Rebuilding the strategies lets the next call see the current set of providers; the
            // original exception is rethrown unchanged.
            reload();
            throw ex;
        }
    }

    private void reload() {
        //Update strategies
        readStrategy = resolveReadStrategy();
        writeStrategy = resolveWriteStrategy();
        deleteStrategy = resolveDeleteStrategy();
    }

    @Override
    public InputStream getStream(String sha1) throws BinaryNotFoundException {
        try {
            // Keeps the most recent failure from a provider that reported the file but could not
            // stream it.
            BinaryNotFoundException eNotFound = null;
            Iterable<BinaryProviderBase> all = readStrategy.getProviders();
            for (BinaryProviderBase provider : all) {
                boolean exists = provider.exists(sha1);
                if (exists) {
                    InputStream result = null;
                    log.trace("File found: {} in provider: {}", sha1, provider.getProviderMetaData().getId());
                    try {
                        result = provider.getStream(sha1);
                        return result;
                    } catch (Exception e) {
                        log.info("Failed accessing existing file due to {}.\n" +
                                "Will mark provider {} inactive!", e.getMessage(), provider.getProviderMetaData().getId());
                        String ex = "Couldn't access file '" + sha1 + "'";
                        eNotFound = new BinaryNotFoundException(ex, e);
                    }
                }
            }

            //File not found on any of the sub providers, check if we had any failures
            if (eNotFound != null) {
                // A provider that had the file but failed takes priority over falling through, so
                // the caller sees the access error rather than a not-found from next().
                throw eNotFound;
            }
            // No provider in the read strategy has the file, so the lookup is handed to next().
            return next().getStream(sha1);
        } catch (Exception e) {
            reload();
            throw e;
        }
    }

    @Override
    public boolean delete(String sha1) {
        try {
            boolean result = true;
            List<BinaryProviderBase> providers = deleteStrategy.getProviders();
            for (BinaryProviderBase provider : providers) {
                // The &= does not short-circuit, so every provider gets the delete even after one
                // returns false.
                result &= provider.delete(sha1);
            }
            // Also reports false when the strategy returned fewer providers than there are
            // children; for example 2 of 3 children both deleting successfully still gives false.
            if (!result || providers.size() != getSubBinaryProviders().size()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            reload();
            throw e;
        }
    }

    @Nonnull
    @Override
    public BinaryInfo addStream(InputStream in) throws IOException {
        RedundancyStreamer redundancyStreamer = null;
        try {
            // Wraps the input so checksums are computed while the data is read; an input already
            // wrapped is reused.
            Sha1Md5ChecksumInputStream checksumStream = ensureShaMd5ChecksumInputStream(in);
            BinaryInfo binaryInfo = null;
            List<BinaryProviderBase> selectedWriteProviders = writeStrategy.getProviders();
            if (redundancy == 1) {
                log.debug("Adding default stream to provider");
                // With no redundancy only the first selected provider gets the stream, and no
                // streamer is created, so the finally closes null, which closeQuietly ignores.
                binaryInfo = selectedWriteProviders.get(0).addStream(checksumStream);
            } else if (concurrentRedundancyStreamWriter) {
                ExecutorService executorService = null;
                try {
                    log.debug("Adding string to provider using ConcurrentRedundancyStreamWriter");
                    // acquireExecutor can block and be interrupted; the interruption is rethrown
                    // as a RuntimeException.
                    executorService = threadPullManager.acquireExecutor();
                    redundancyStreamer = new ConcurrentRedundancyStreamWriter(checksumStream, selectedWriteProviders,
                            executorService, concurrentStreamBufferSize);
                    binaryInfo = redundancyStreamer.streamToProviders();
                } catch (InterruptedException e) {
                    String msg = "Failed to acquire executor for the redundant add stream";
                    log.error(msg);
                    throw new RuntimeException(msg, e);
                } finally {
                    try {
                        // The executor is handed back in a finally block so it is released whether
                        // the stream succeeds or fails.
                        threadPullManager.releaseExecutor(executorService);
                    } catch (InterruptedException e) {
                        String msg = "Failed to retrieve executor after adding the stream";
                        log.error(msg);
                        throw new RuntimeException(msg, e);
                    }
                }
            } else {
                log.debug("Adding string to provider using SingleThreadRedundancyStreamWriter");
                redundancyStreamer = new SingleThreadRedundancyStreamWriter(checksumStream, selectedWriteProviders,
                        concurrentStreamBufferSize);
                binaryInfo = redundancyStreamer.streamToProviders();
            }
            // Trims copies beyond the redundancy that other providers hold, keeping those just
            // written.
            cleanAndVerify(binaryInfo.getSha1(), selectedWriteProviders);
            return binaryInfo;
        } catch (Exception e) {
            reload();
            // Every failure, checked IOException included, comes out as a RuntimeException after
            // the strategies are rebuilt.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(redundancyStreamer);
        }
    }

    public void cleanAndVerify(String sha1, List<BinaryProviderBase> selectedWriteProviders) {
        // Each child is cast to StateAwareBinaryProvider, so every child must implement it.
        List<BinaryProviderBase> activeProviders = getSubBinaryProviders()
                .stream()
                .filter(((provider) -> ((StateAwareBinaryProvider) provider).isActive()))
                .collect(Collectors.toList());

        int numberOfProvidersWithFile = findNumberOfProvidersWithFile(sha1, activeProviders);

        // For example 4 active holders with redundancy 2 gives 2 deletions; fewer holders than the
        // redundancy gives 0.
        int numberOfFilesToDelete = Math.max(0, numberOfProvidersWithFile - redundancy);

        // Walks the active list from its end and skips the providers just written. With active A,
        // B, C, D, selected A and B, and all four holding the file, D and then C are deleted.
        for (int i = activeProviders.size() - 1; i >= 0; i--) {
            BinaryProviderBase providerBase = activeProviders.get(i);
            if (!selectedWriteProviders.contains(providerBase)) {
                if (numberOfFilesToDelete > 0) {
                    if (providerBase.exists(sha1)) {
                        providerBase.delete(sha1);
                        numberOfFilesToDelete--;
                    }
                }
            }
        }
    }

    private int findNumberOfProvidersWithFile(String sha1, List<BinaryProviderBase> activeProviders) {
        // The list is used only for its size.
        List<BinaryProvider> result = Lists.newArrayList();
        for (BinaryProviderBase fileBinaryProvider : activeProviders) {
            boolean exists = fileBinaryProvider.exists(sha1);
            if (exists) {
                result.add(fileBinaryProvider);
            }
        }
        return result.size();
    }

    private Sha1Md5ChecksumInputStream ensureShaMd5ChecksumInputStream(InputStream in) {
        Sha1Md5ChecksumInputStream checksumStream;
        // Reusing an existing wrapper keeps the checksums from being computed twice over the same
        // data.
        if (in instanceof Sha1Md5ChecksumInputStream) {
            checksumStream = (Sha1Md5ChecksumInputStream) in;
        } else {
            checksumStream = new Sha1Md5ChecksumInputStream(in);
        }
        return checksumStream;
    }

    /**
     * Collects the outcome of parallel writes; a failed or null future is logged and skipped.
     */
    private BinaryInfo waitForAllProviders(List<Future<BinaryInfo>> futures) {
        BinaryInfo binaryInfo = null;
        for (Future<BinaryInfo> future : futures) {
            try {
                BinaryInfo temp = future.get();
                // Keeps the last non-null result, so one successful provider is enough to return.
                binaryInfo = temp != null ? temp : binaryInfo;
            } catch (Exception e) {
                log.error("Failed to add stream to sub provider: {}", e.getMessage());
            }
        }
        if (binaryInfo != null) {
            return binaryInfo;
        }
        // Reached only when every future failed or returned null.
        throw new RuntimeException("Failed to add stream to all sub providers");
    }

    private List<Future<BinaryInfo>> addStreamsInParallel(List<BinaryProviderBase> selectedWriteProviders,
                                                          ConcurrentBufferInputStreamLeg[] inputStreamLegs,
                                                          ExecutorService executor)
            throws IOException, InterruptedException {
        List<Future<BinaryInfo>> futures = Lists.newArrayList();
        // Leg i is paired with provider i, so the provider list must be at least as long as the
        // legs array.
        for (int i = 0; i < inputStreamLegs.length; i++) {
            BinaryProviderBase provider = selectedWriteProviders.get(i);
            ConcurrentBufferInputStreamLeg leg = inputStreamLegs[i];
            Future<BinaryInfo> future = executor.submit(() -> {
                try {
                    BinaryInfo binaryInfo = provider.addStream(leg);
                    return binaryInfo;
                } catch (Exception e) {
                    // On failure remove is called on this leg, and the exception is rethrown so
                    // the future completes with an error that waitForAllProviders logs.
                    leg.remove();
                    log.error("Failed to write file binary store. Provider is being marked as inactive " +
                            provider.getProviderMetaData().getId() + " inactive!", e);
                    throw e;
                }
            });
            futures.add(future);
        }
        return futures;
    }

    private void validateRedundancyValue() {
        // For example a redundancy of 0 is rejected here.
        if (redundancy < 1) {
            String ex = "Property 'redundancy' in file 'binarystore.xml' is invalid.\n" +
                    "Should be at least 1, but is " + redundancy + ".\n" +
                    "For pure sharding use the 'sharding' provider type instead " +
                    "of the 'redundant'";
            throw new IllegalArgumentException(ex);
        }
        // For example a redundancy of 3 with 2 children is rejected.
        if (redundancy > getSubBinaryProviders().size()) {
            String ex = "Property 'redundancy' in file 'binarystore.xml' is invalid.\n" +
                    "Should not be greater than the number of sub providers.\n" +
                    "Redundancy is " + redundancy + ", but number of " +
                    "sub providers is " + getSubBinaryProviders().size();
            throw new IllegalArgumentException(ex);
        }
    }

    private ReadStrategy resolveReadStrategy() {
        //Check read behavior
        switch (readBehavior) {
            case roundRobin:
                return new RoundRobinReadStrategy(this, redundancy);
            case zone:
                return new ZoneReadStrategy(this, redundancy);
        }
        throw new IllegalArgumentException("Read behavior " + readBehavior + " not supported!");
    }

    private WriteStrategy resolveWriteStrategy() {
        //Check write behavior
        switch (writeBehavior) {
            case roundRobin:
                return new RoundRobinWriteStrategy(this, redundancy);
            case freeSpace:
                return new FreeSpaceWriteStrategy(this, redundancy);
            case zone:
                return new ZoneWriteStrategy(this, redundancy);
        }
        throw new IllegalArgumentException("Write behavior " + writeBehavior + " not supported!");
    }

    private DeleteStrategy resolveDeleteStrategy() {
        // Deletes always use DeleteAllStrategy, whatever behaviours are configured.
        return new DeleteAllStrategy(this);
    }

    /**
     * start and toDelete are GC callbacks with no work here; only finished acts.
     */
    public void start() {
    }

    public void toDelete(Collection<BinaryData> binsToDelete) {
    }

    public void finished(GarbageCollectorInfo result) {
        // When this first status call returns true, a second call decides the outcome: another
        // true aborts with StorageException, otherwise the strategies are rebuilt and balance
        // runs.
        Boolean inactiveProviderExist = getBinaryStoreServices().getAndResetBinaryProvidersStatus(true);
        if (inactiveProviderExist) {
            inactiveProviderExist = getBinaryStoreServices().getAndResetBinaryProvidersStatus(true);
            if (inactiveProviderExist) {
                String ex = "Inactive and unrecoverable binary provider found skipping the balance process please " +
                        "check logs for more details";
                throw new StorageException(ex);
            }
            // The strategies are rebuilt before balancing so it works with the current providers.
            reload();
            long start = System.currentTimeMillis();
            log.info("Double filestore found. Activating Checksum synchronization.");
            balance();
            log.info("Checksum synchronization took " + (System.currentTimeMillis() - start) + "ms");
        } else {
            log.debug("State of sub providers has not changed since last GC. No need to sync.");
        }
    }

    public void destroy() {
        // Shuts down the executors used for concurrent redundant writes.
        threadPullManager.destroy();
    }

    public void balance() {
        log.info("Synchronizing Binary Stores");

        List<BinaryProviderBase> activeProviders = getSubBinaryProviders()
                .stream()
                .filter(((provider) -> ((StateAwareBinaryProvider) provider).isActive()))
                .collect(Collectors.toList());

        // Balancing is skipped entirely unless every child is active, since copies could not be
        // placed or counted correctly.
        if (activeProviders.size() != getSubBinaryProviders().size()) {
            log.error("Can't sync file stores since not all providers are active");
            return;
        }

        // One pass per two-hex-digit prefix; for example i = 10 gives the key "0a".
        for (int i = 0; i < 256; i++) {

            // Collect all present binaries for this shard
            String key = String.format("%02X", i & 0xff).toLowerCase();
            HashMap<String, Set<BinaryProviderBase>> fileProviders = new HashMap<>();
            // Builds a map from each file name under this prefix to the set of read-strategy
            // providers holding it.
            for (BinaryProviderBase provider : readStrategy.getProviders()) {
                List<String> files = provider.visit(new FilePathVisitor(key));
                for (String fileName : files) {
                    if (fileProviders.containsKey(fileName)) {
                        fileProviders.get(fileName).add(provider);
                    } else {
                        fileProviders.put(fileName, Sets.newHashSet(provider));
                    }
                }
            }

            // Ask the write strategy to balance these files
            for (String sha1 : fileProviders.keySet()) {
                Set<BinaryProviderBase> available = fileProviders.get(sha1);
                // The write strategy returns providers that should gain a copy as the first list
                // and providers that should drop one as the second.
                Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance = writeStrategy.balance(available);

                // Add any mirror
                for (BinaryProviderBase toAdd : balance.getFirst()) {
                    try {
                        // Copies from whichever holder the set iterates first; an IOException is
                        // logged and the remaining providers are still handled.
                        toAdd.addStream(available.iterator().next().getStream(sha1));
                    } catch (IOException e) {
                        log.error("Failed to add stream during balance", e);
                    }
                }

                // Delete any clean up
                for (BinaryProviderBase toDelete : balance.getSecond()) {
                    // Deletions run only after the additions for the same file have been
                    // attempted.
                    toDelete.delete(sha1);
                }
            }
        }
    }

    @Override
    public boolean tryToActivate() {
        boolean success = true;
        for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
            // The &= does not short-circuit, so every child gets an activation attempt even after
            // one fails.
            success &= ((StateAwareBinaryProvider)providerBase).tryToActivate();
        }
        return success;
    }

    @Override
    public boolean isActive() {
        if (redundancy == 1) { //Without redundancy all providers must be active
            boolean active = true;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active &= ((StateAwareBinaryProvider)providerBase).isActive();
            }
            return active;
        } else {
            //We have redundancy so we need only one to be active
            boolean active = false;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                // The || stops calling isActive on the remaining children once one is found
                // active.
                active = active || ((StateAwareBinaryProvider)providerBase).isActive();
            }
            return active;
        }
    }
}
