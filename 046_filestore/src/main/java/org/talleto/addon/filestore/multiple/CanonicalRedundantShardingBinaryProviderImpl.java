/*
 * Stores each binary on several child providers, keeping `redundancy` copies of it, and reads it
 * from whichever child holds it. `initialize` must run first: it reads the parameters, builds the
 * read, write and delete strategies through `reload`, checks the redundancy, and creates the
 * thread manager that the parallel writes use. A write wraps the input in a checksum stream. When
 * redundancy is above 1, that stream is split into legs, which the selected children write
 * concurrently, and `cleanAndVerify` then trims any surplus copies. Any failure in a read, write,
 * exists or delete call runs `reload` before it propagates, so the strategies are rebuilt from the
 * current child states. After garbage collection, `finished` may run `balance`, which walks the
 * 256 hex prefix directories and adds or removes copies as the write strategy decides.
 */
package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.filestore.multiple.concurrent.blocking.ConcurrentBufferInputStream;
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

@BinaryProviderClassInfo(nativeName = "canonical_redundant")
public class CanonicalRedundantShardingBinaryProviderImpl extends BinaryProviderBase
        implements GarbageCollectorListener, StateAwareBinaryProvider, Balanceable {
    private static final Logger log = LoggerFactory.getLogger(RedundantShardingBinaryProviderImpl.class);

    /**
     * Number of copies of each binary; the default of 1 is replaced in initialize and must lie
     * between 1 and the number of children, or validateRedundancyValue throws.
     */
    private int redundancy = 1;

    /**
     * Parsed from the "readBehavior" parameter; reload turns it into a read strategy, and only
     * roundRobin and zone are accepted there.
     */
    private ShardingReadWriteBehavior readBehavior;

    /**
     * Parsed from the "writeBehavior" parameter; reload accepts roundRobin, freeSpace or zone.
     */
    private ShardingReadWriteBehavior writeBehavior;

    /**
     * Recreated by every reload, so a strategy built after a failure reflects the children's
     * current states.
     */
    private WriteStrategy writeStrategy;

    private ReadStrategy readStrategy;

    private DeleteStrategy deleteStrategy;

    /**
     * Created at the end of initialize and shut down by destroy; it is passed to each
     * ConcurrentBufferInputStream that addStream builds.
     */
    private ThreadPullManager threadExecutorManager;

    /**
     * Taken from "concurrentStreamWaitTimeout", default 30000, and passed unchanged to each
     * ConcurrentBufferInputStream.
     */
    private long concurrentStreamWaitTimeout;

    /**
     * Held in bytes: "concurrentStreamBufferKb" times 1024, so the default of 32 gives 32768.
     */
    private int concurrentStreamBufferSize;

    /**
     * Must run before any other method, because the strategies and the thread manager stay null
     * until it does. It throws RuntimeException without an HA license or with exactly one child.
     */
    @SuppressWarnings("Duplicates")
    public void initialize() {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        if (!addonsManager.isHaLicensed()) {
            throw new RuntimeException("Redundant Sharding binary provider is supported only with HA license");
        }

        // Only a single child is rejected here; with zero children, validateRedundancyValue fails
        // later, because any redundancy of at least 1 exceeds 0.
        if (getSubBinaryProviders().size() == 1) {
            throw new RuntimeException("Redundant Sharding binary provider with one child is not supported");
        }

        //parse parameters
        readBehavior = ShardingReadWriteBehavior.valueOf(getParam("readBehavior",
                ShardingReadWriteBehavior.roundRobin.name()));

        // Enum valueOf throws IllegalArgumentException for any name that is not a
        // ShardingReadWriteBehavior constant; a missing parameter falls back to roundRobin.
        writeBehavior = ShardingReadWriteBehavior.valueOf(getParam("writeBehavior",
                ShardingReadWriteBehavior.roundRobin.name()));

        redundancy = getIntParam("redundancy", 1);

        concurrentStreamWaitTimeout = getLongParam("concurrentStreamWaitTimeout", 30000);
        concurrentStreamBufferSize = getIntParam("concurrentStreamBufferKb", 32) * 1024;

        int minSpareUploaderExecutor = getIntParam("minSpareUploaderExecutor", 2);
        long uploaderCleanupIdleTime = getLongParam("uploaderCleanupIdleTime", 120000);

        // Runs after redundancy is parsed, because every strategy constructor receives the
        // redundancy value.
        reload();

        validateRedundancyValue();

        // The GC listener, and with it the automatic balance in finished, is registered only when
        // redundancy is above 1.
        if (redundancy > 1) {
            getBinaryStoreServices().addGCListener(this);
        }

        threadExecutorManager = new ThreadPullManager(redundancy, minSpareUploaderExecutor, uploaderCleanupIdleTime);
    }

    /**
     * Returns true at the first provider, in read-strategy order, that reports the sha1; later
     * providers are not queried.
     */
    @Override
    public boolean exists(String sha1) {
        try {
            for (BinaryProviderBase provider : readStrategy.getProviders()) {
                if (provider.exists(sha1)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            reload();
            throw e;
        }
    }

    /**
     * Re-resolves the read, write and delete strategies, so that changes in the providers statuses are picked up
     */
    private void reload() {
        readStrategy = resolveReadStrategy();
        writeStrategy = resolveWriteStrategy();
        deleteStrategy = resolveDeleteStrategy();
    }

    /**
     * Tries each read-strategy provider that reports the file and returns the first stream that
     * opens. If every such provider fails to open it, the last failure is thrown as
     * BinaryNotFoundException; if no provider reports the file, the call goes to next().getStream.
     */
    @Override
    public InputStream getStream(String sha1) throws BinaryNotFoundException {
        try {
            BinaryNotFoundException eNotFound = null;
            Iterable<BinaryProviderBase> all = readStrategy.getProviders();
            for (BinaryProviderBase provider : all) {
                boolean exists = provider.exists(sha1);
                if (exists) {
                    log.trace("File found: {} in provider: {}", sha1, provider.getProviderMetaData().getId());
                    try {
                        return provider.getStream(sha1);
                    } catch (Exception e) {
                        log.info("Failed accessing existing file due to " + e.getMessage() + ".\n"
                                + "Will mark provider " + provider.getProviderMetaData().getId() + " inactive!");
                        String ex = "Couldn't access file '" + sha1 + "'";
                        eNotFound = new BinaryNotFoundException(ex, e);
                    }
                }
            }
            // Only the most recent failure is kept, so earlier exceptions are dropped.
            if (eNotFound != null) {
                throw eNotFound;
            }
            return next().getStream(sha1);
        } catch (Exception e) {
            reload();
            throw e;
        }
    }

    /**
     * Deletes from every provider the delete strategy lists. It returns true only if each delete
     * succeeded and the list covered all children; for example, with 3 children, two successful
     * deletes from a 2-entry list still give false.
     */
    @Override
    public boolean delete(String sha1) {
        try {
            boolean result = true;
            List<BinaryProviderBase> providers = deleteStrategy.getProviders();
            for (BinaryProviderBase provider : providers) {
                // The non-short-circuit &= makes sure a delete is attempted on every provider,
                // even after one returns false.
                result &= provider.delete(sha1);
            }
            return result && providers.size() == getSubBinaryProviders().size();
        } catch (Exception e) {
            reload();
            throw e;
        }
    }

    @Nonnull
    @Override
    public BinaryInfo addStream(InputStream in) throws IOException {
        ConcurrentBufferInputStream mainStream = null;
        try {
            Sha1Md5ChecksumInputStream checksumStream = ensureShaMd5ChecksumInputStream(in);
            List<BinaryProviderBase> selectedWriteProviders = writeStrategy.getProviders();
            BinaryInfo binaryInfo;
            if (redundancy > 1) {
                // Splits the checksummed input into `redundancy` legs, so each selected provider
                // reads the same bytes at the same time.
                mainStream = new ConcurrentBufferInputStream(checksumStream, concurrentStreamBufferSize,
                        concurrentStreamWaitTimeout, redundancy, threadExecutorManager);
                ConcurrentBufferInputStreamLeg[] streamLegs = mainStream.getLegs();

                List<Future<BinaryInfo>> futures = addStreamsInParallel(selectedWriteProviders, streamLegs,
                        mainStream.getExecutor());

                // Succeeds if at least one leg's write returned a BinaryInfo; legs that failed are
                // only logged.
                binaryInfo = waitForAllProviders(futures);
            } else {
                // With redundancy 1, only the first selected write provider receives the stream.
                binaryInfo = selectedWriteProviders.get(0).addStream(checksumStream);
            }
            String sha1 = binaryInfo.getSha1();
            // Uses the sha1 from the written result to find copies on active providers that were
            // not written to, and removes those beyond the redundancy.
            cleanAndVerify(sha1, selectedWriteProviders);

            return binaryInfo;
        } catch (Exception e) {
            reload();
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(mainStream);
        }
    }

    /**
     * Remove redundant copies of the file from active providers the stream was not written to
     *
     * @param sha1                   sha1 of the file
     * @param selectedWriteProviders list of providers where the stream was written to
     */
    public void cleanAndVerify(String sha1, List<BinaryProviderBase> selectedWriteProviders) {
        List<BinaryProviderBase> activeProviders = getSubBinaryProviders().stream().filter(a -> ((StateAwareBinaryProvider)a).isActive())
                                                           .collect(Collectors.toList());

        int numberOfProvidersWithFile = findNumberOfProvidersWithFile(sha1, activeProviders);

        // For example, with redundancy 2 and the file on 3 active providers, one copy is removed;
        // with the file on only 1 provider, max(0, -1) gives 0.
        int numberOfFilesToDelete = Math.max(0, numberOfProvidersWithFile - redundancy);

        // Walks the active list from its end, so providers later in the list lose copies first.
        // Selected write providers are never deleted from, so fewer copies than computed may be
        // removed.
        for (int i = activeProviders.size() - 1; i >= 0; i--) {
            BinaryProviderBase providerBase = activeProviders.get(i);
            if (!selectedWriteProviders.contains(providerBase) && numberOfFilesToDelete > 0 && providerBase.exists(sha1)) {
                providerBase.delete(sha1);
                numberOfFilesToDelete--;
            }
        }
    }

    /**
     * Counts the active providers whose exists check returns true; the list is built only so it
     * can be counted.
     */
    private int findNumberOfProvidersWithFile(String sha1, List<BinaryProviderBase> activeProviders) {
        List<BinaryProvider> result = Lists.newArrayList();
        for (BinaryProviderBase fileBinaryProvider : activeProviders) {
            boolean exists = fileBinaryProvider.exists(sha1);
            if (exists) {
                result.add(fileBinaryProvider);
            }
        }
        return result.size();
    }

    /**
     * Reuses a stream that is already a checksum stream instead of wrapping it a second time.
     */
    private Sha1Md5ChecksumInputStream ensureShaMd5ChecksumInputStream(InputStream in) {
        Sha1Md5ChecksumInputStream checksumStream;
        if (in instanceof Sha1Md5ChecksumInputStream) {
            checksumStream = ((Sha1Md5ChecksumInputStream) in);
        } else {
            checksumStream = new Sha1Md5ChecksumInputStream(in);
        }
        return checksumStream;
    }

    /**
     * Blocks on each future in order and keeps the last non-null result. It throws only when every
     * future failed or returned null; with 3 legs and one failure, the result from the other two
     * is returned.
     */
    private BinaryInfo waitForAllProviders(List<Future<BinaryInfo>> futures) {
        BinaryInfo binaryInfo = null;
        for (Future<BinaryInfo> future : futures) {
            try {
                BinaryInfo temp = future.get();
                binaryInfo = temp != null ? temp : binaryInfo;
            } catch (Exception e) {
                log.error("Failed to add stream to sub provider: {}", e.getMessage());
            }
        }
        if (binaryInfo == null) {
            throw new RuntimeException("Failed to add stream to all sub providers");
        }
        return binaryInfo;
    }

    /**
     * Pairs leg i with provider i, so the write strategy must return at least as many providers as
     * there are legs, or get(i) throws IndexOutOfBoundsException.
     */
    private List<Future<BinaryInfo>> addStreamsInParallel(List<BinaryProviderBase> selectedWriteProviders,
            ConcurrentBufferInputStreamLeg[] inputStreamLegs, ExecutorService executor)
            throws IOException, InterruptedException {
        List<Future<BinaryInfo>> futures = Lists.newArrayList();
        for (int i = 0; i < inputStreamLegs.length; i++) {
            BinaryProviderBase provider = selectedWriteProviders.get(i);
            ConcurrentBufferInputStreamLeg leg = inputStreamLegs[i];
            Future<BinaryInfo> future = executor.submit(
                    () -> {
                        try {
                            return provider.addStream(leg);
                        } catch (Exception e) {
                            // After calling remove on the failed leg, the task rethrows, so its
                            // Future completes exceptionally and waitForAllProviders skips it.
                            leg.remove();
                            log.error("Failed to write file binary store. "
                                    + "Provider is being marked as inactive " + provider.getProviderMetaData().getId()
                                    + " inactive!", e);
                            throw e;
                        }
                    });
            futures.add(future);
        }
        return futures;
    }

    private void validateRedundancyValue() {
        if (redundancy < 1) {
            String ex = "Property 'redundancy' in file 'binarystore.xml' is invalid.\n"
                    + "Should be at least 1, but is " + redundancy + ".\n"
                    + "For pure sharding use the 'sharding' provider type instead "
                    + "of the 'redundant'";
            throw new IllegalArgumentException(ex);
        }
        // For example, redundancy 3 with 2 children throws IllegalArgumentException.
        if (redundancy > getSubBinaryProviders().size()) {
            String ex = "Property 'redundancy' in file 'binarystore.xml' is invalid.\n"
                    + "Should not be greater than the number of sub providers.\n"
                    + "Redundancy is " + redundancy + ", but number of "
                    + "sub providers is " + getSubBinaryProviders().size();
            throw new IllegalArgumentException(ex);
        }
    }

    @SuppressWarnings("Duplicates")
    private ReadStrategy resolveReadStrategy() {
        // A readBehavior of freeSpace reaches the default branch and throws, so initialize fails
        // through reload.
        switch (readBehavior) {
            case roundRobin:
                return new RoundRobinReadStrategy(this, redundancy);
            case zone:
                return new ZoneReadStrategy(this, redundancy);
            default:
                throw new IllegalArgumentException("Read behavior " + readBehavior + " not supported!");
        }
    }

    @SuppressWarnings("Duplicates")
    private WriteStrategy resolveWriteStrategy() {
        switch (writeBehavior) {
            case roundRobin:
                return new RoundRobinWriteStrategy(this, redundancy);
            case freeSpace:
                return new FreeSpaceWriteStrategy(this, redundancy);
            case zone:
                return new ZoneWriteStrategy(this, redundancy);
            default:
                throw new IllegalArgumentException("Write behavior " + writeBehavior + " not supported!");
        }
    }

    /**
     * Deletion always uses DeleteAllStrategy, whatever the configured behaviors are.
     */
    private DeleteStrategy resolveDeleteStrategy() {
        return new DeleteAllStrategy(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void toDelete(Collection<BinaryData> binsToDelete) {

    }

    /**
     * GC listener which after each GC session sync states of sub providers.
     * In case of changes in states of sub providers (e.g. becoming active from inactive), will balance the files
     * across all sub providers so each file will exist N times - where N is redundancy.
     */
    @Override
    public void finished(GarbageCollectorInfo result) {
        // A true result makes the method ask a second time. Strategies are reloaded and balance
        // runs only if that second call returns false; a true result both times throws
        // StorageException without balancing.
        Boolean inactiveProviderExist = getBinaryStoreServices().getAndResetBinaryProvidersStatus(true);
        if (inactiveProviderExist) {
            //check the status a second time
            inactiveProviderExist = getBinaryStoreServices().getAndResetBinaryProvidersStatus(true);
            if (inactiveProviderExist) {
                String ex = "Inactive and unrecoverable binary provider "
                        + "found skipping the balance process please check logs for more details";
                throw new StorageException(ex);
            }
            // Rebuilds the strategies before balancing, so balance uses strategies that reflect
            // the current child states.
            reload();
            long start = System.currentTimeMillis();
            log.info("Double filestore found. Activating Checksum synchronization.");
            balance();
            log.info("Checksum synchronization took " + (System.currentTimeMillis() - start) + "ms");
        } else {
            log.debug("State of sub providers has not changed since last GC. No need to sync.");
        }
    }

    @Override
    public void destroy() {
        // Relies on initialize having created the manager.
        threadExecutorManager.destroy();
    }

    @Override
    public void balance() {
        log.info("Synchronizing Binary Stores");
        // Balancing is skipped, with only an error logged, unless every child reports active.
        List<BinaryProviderBase> activeProviders = getSubBinaryProviders().stream().filter(a -> ((StateAwareBinaryProvider)a).isActive()).collect(Collectors.toList());
        if (activeProviders.size() != getSubBinaryProviders().size()) {
            log.error("Can't sync file stores since not all providers are active");
            return;
        }

        for (int i = 0; i < 256; i++) {
            // Builds the lowercase two-digit hex prefix directory name: i = 10 gives "0A", which
            // becomes "0a", covering "00" to "ff".
            String key = String.format("%02X", i & 0xff).toLowerCase();

            HashMap<String, Set<BinaryProviderBase>> fileProviders = new HashMap<>();
            // Only providers from the read strategy are scanned. For each file name in this
            // prefix, the map collects the set of providers holding it.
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

            for (String sha1 : fileProviders.keySet()) {
                Set<BinaryProviderBase> available = fileProviders.get(sha1);
                // The pair's first list names the providers that should receive a copy, and the
                // second list names those that should drop theirs.
                Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance = writeStrategy.balance(available);
                for (BinaryProviderBase toAdd : balance.getFirst()) {
                    try {
                        // Copies from whichever holder the set's iterator yields first; an
                        // IOException is logged, and balancing goes on with the next provider.
                        toAdd.addStream(available.iterator().next().getStream(sha1));
                    } catch (IOException e) {
                        log.error("Failed to add stream during balance", e);
                    }
                }

                for (BinaryProviderBase toDelete : balance.getSecond()) {
                    toDelete.delete(sha1);
                }
            }
        }
    }

    /**
     * Tries to activate every child, since &= does not short-circuit, and returns true only if all
     * of them succeeded.
     */
    @Override
    public boolean tryToActivate() {
        boolean success = true;
        for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
            success &= ((StateAwareBinaryProvider)providerBase).tryToActivate();
        }
        return success;
    }

    /**
     * With redundancy 1, a binary lives on one child, so all children must be active. Otherwise
     * one active child is enough: with 3 children and one active, this gives false for redundancy
     * 1 and true for redundancy 2.
     */
    @Override
    public boolean isActive() {
        if (redundancy == 1) {
            boolean active = true;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active &= ((StateAwareBinaryProvider)providerBase).isActive();
            }
            return active;
        } else {
            boolean active = false;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active = active || ((StateAwareBinaryProvider)providerBase).isActive();
            }
            return active;
        }
    }
}
