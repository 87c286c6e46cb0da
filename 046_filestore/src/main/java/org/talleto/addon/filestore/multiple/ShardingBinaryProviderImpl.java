/*
 * Stores each binary on several child providers at once, keeping a configured number of copies,
 * and reads it back from whichever child has it. initialize reads the parameters, checks the
 * redundancy and builds the thread pool manager; reload then builds the read, write and delete
 * strategies from it, so initialize must run before any other call. Reads try children in the
 * order the read strategy returns and fall through on failure. Writes send one input to several
 * children in parallel through buffered stream legs. optimize walks 256 hex subdirectories, maps
 * each checksum to the children holding it, and lets the write strategy decide which copies to add
 * or drop.
 */
package org.talleto.addon.filestore.multiple;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.filestore.multiple.concurrent.blocking.ConcurrentBufferInputBinaryProviderStream;
import org.talleto.addon.filestore.multiple.concurrent.blocking.ConcurrentBufferInputBinaryStreamLeg;
import org.talleto.addon.filestore.multiple.strategy.delete.DeleteAllStrategy;
import org.talleto.addon.filestore.multiple.strategy.delete.DeleteStrategy;
import org.talleto.addon.filestore.multiple.strategy.ifc.ReadStrategy;
import org.talleto.addon.filestore.multiple.strategy.ifc.WriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.read.CrossNetworkReadStrategy;
import org.talleto.addon.filestore.multiple.strategy.read.RoundRobinReadStrategy;
import org.talleto.addon.filestore.multiple.strategy.read.ZoneReadStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.CrossNetworkWriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.FreeSpacePercentageWriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.FreeSpaceWriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.RoundRobinWriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.ZoneFreeSpacePercentageWriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.ZoneFreeSpaceWriteStrategy;
import org.talleto.addon.filestore.multiple.strategy.write.ZoneWriteStrategy;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.spring.ArtifactoryStorageContext;
import org.talleto.storage.spring.StorageContextHelper;
import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderOptimizationSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.jalrenor.storage.binstore.providers.base.StorageInfoImpl;
import org.jalrenor.storage.binstore.providers.collector.BinaryProviderFileListCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redundant Sharding binary provider
 */
@BinaryProviderClassInfo(nativeName="sharding")
public class ShardingBinaryProviderImpl extends BinaryProviderBase implements StateAwareBinaryProvider,
        BinaryProviderOptimizationSupport {
    private static final Logger log = LoggerFactory.getLogger(ShardingBinaryProviderImpl.class);

    /**
     * Built in initialize from the "endpoint" parameter and checked at the start of every
     * addStream.
     */
    private BinaryProviderProtector binaryProviderProtector;

    /**
     * Parsed from the "readBehavior" and "writeBehavior" parameters; the resolve methods turn them
     * into strategy objects through a switch.
     */
    private ShardingReadWriteBehavior readBehavior;
    private ShardingReadWriteBehavior writeBehavior;
    /**
     * Rebuilt by every reload, and each operation reads these fields at call time, so a reload
     * triggered by a failure changes the providers chosen by later calls.
     */
    private WriteStrategy writeStrategy;
    private ReadStrategy readStrategy;
    private DeleteStrategy deleteStrategy;

    /**
     * Holds the redundancy. setRedundancy replaces it, so methods that need one consistent value
     * copy it into a local first.
     */
    private ThreadPoolManager threadExecutorManager;
    private long concurrentStreamWaitTimeout;
    /**
     * Stored in bytes: the "concurrentStreamBufferKb" parameter is multiplied by 1024, so 64
     * becomes 65536.
     */
    private int concurrentStreamBufferSize;
    /**
     * Compared in waitless fashion against milliseconds spent on one subdirectory in
     * balanceInternal; exceeding it ends the whole balancing run.
     */
    private long maxBalancingRunTime;
    private long freeSpaceSampleInterval;
    private int minSpareUploaderExecutor;
    private long uploaderCleanupIdleTime;
    /**
     * A value below 1 means every write must reach the full redundancy. With redundancy 3 and
     * lenientLimit 2, two successful parallel writes are enough.
     */
    private int lenientLimit;
    /**
     * When true, addStream skips cleanAndVerify, so it never checks whether a write left too many
     * copies.
     */
    private boolean disableBalanceOnAddStream;

    /**
     * Order matters here: every parameter is read before validateRedundancy, and the manager must
     * exist before reload, because the strategies are built from its redundancy.
     */
    public void initialize() {

        binaryProviderProtector = new EnterpriseBinaryProviderProtector(this.getClass(), getParam("endpoint"));

        // A single child is allowed only when dynamic provider metadata is present; otherwise this
        // provider would add nothing over its one child.
        if (getSubBinaryProviders().size() == 1 && getProviderMetaData().getDynamicProviderMetaData() == null) {
            throw new IllegalStateException(
                    "Redundant Sharding binary provider with one child is not supported, you can use the default " +
                            "binary provider");
        }
        // Enum.valueOf needs the exact constant name; any other text throws
        // IllegalArgumentException and initialization fails.
        readBehavior = ShardingReadWriteBehavior.valueOf(getParam("readBehavior"));
        writeBehavior = ShardingReadWriteBehavior.valueOf(getParam("writeBehavior"));
        int redundancy = getIntParam("redundancy");
        concurrentStreamWaitTimeout = getLongParam("concurrentStreamWaitTimeout");
        concurrentStreamBufferSize = getIntParam("concurrentStreamBufferKb") * 1024;
        maxBalancingRunTime = getLongParam("maxBalancingRunTime");
        freeSpaceSampleInterval = getLongParam("freeSpaceSampleInterval");
        minSpareUploaderExecutor = getIntParam("minSpareUploaderExecutor");
        uploaderCleanupIdleTime = getLongParam("uploaderCleanupIdleTime");
        lenientLimit = getIntParam("lenientLimit");
        disableBalanceOnAddStream = getBooleanParam("disableBalanceOnAddStream");

        validateRedundancy(redundancy);
        threadExecutorManager = new ThreadPoolManager(redundancy, minSpareUploaderExecutor, uploaderCleanupIdleTime);
        reload();
    }

    /**
     * Redundancy must be at least 1. It must also not exceed the number of writeable children
     * unless dynamic metadata is present. With 3 writeable children, 4 is rejected, and 0 is
     * always rejected.
     */
    private void validateRedundancy(int redundancy) {
        if (redundancy <= 0 || (redundancy > getWriteableSubBinaryProviders().size()
                && getProviderMetaData().getDynamicProviderMetaData() == null)) {
            throw new IllegalArgumentException(
                    "The redundancy field should be greater than 0 and less or equal than the number of active " +
                            "write providers: " + getWriteableSubBinaryProviders().size());
        }
    }


    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest binaryElement) {
        boolean hadErrors = false;
        // Starts empty so that a failure to get the provider list skips the loop and yields a
        // not-found response instead of throwing.
        List<BinaryProviderBase> sortedProviders = Collections.emptyList();
        try {
            sortedProviders = readStrategy.getProviders(binaryElement);
        } catch (BinaryStorageException bse) {
            log.warn("{} cannot acquire provider list to read from : {}", getId(), bse.getMessage());
            log.debug("", bse);
        }

        // The first child that reports the binary wins. A child that throws is skipped, and the
        // flag records that fact.
        for (BinaryProviderBase provider : sortedProviders) {
            try {
                BinaryProvidersResponseMap existsResponse = provider.exists(binaryElement);

                if (!existsResponse.exists()) {
                    continue;
                }

                return existsResponse;

            } catch (Exception e) {
                hadErrors = true;
            }
        }
        // Only exceptions trigger reactivation; children that simply lack the binary do not.
        if (hadErrors) {
            tryToReactivateAndReload();
        }
        // No child confirmed the binary, so the response built from the request itself is
        // returned.
        return binaryElement.response();
    }


    /**
     * Try to activate any sub provider that is inactive then reset the state and strategies of the current provider
     */
    protected void reload() {
        // Every child is cast to StateAwareBinaryProvider, so a child that does not implement it
        // throws ClassCastException here and in the other state methods. Only read-inactive
        // children are asked to activate, and the strategies are rebuilt after those attempts.
        getSubBinaryProviders().stream()
                .filter(binaryProviderBase -> !((StateAwareBinaryProvider) binaryProviderBase).isReadActive())
                .forEach(binaryProviderBase -> ((StateAwareBinaryProvider) binaryProviderBase).tryToActivate());

        readStrategy = resolveReadStrategy();
        writeStrategy = resolveWriteStrategy();
        deleteStrategy = resolveDeleteStrategy();
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) {

        // Unlike exists, a failure to get the read order is logged and rethrown to the caller.
        List<BinaryProviderBase> sortedProviders;
        try {
            sortedProviders = readStrategy.getProviders(request);
        } catch (BinaryStorageException bse) {
            log.warn("{} cannot acquire provider list to read from : {}", getId(), bse.getMessage());
            log.debug("", bse);
            throw bse;
        }

        // Keeps the message of the latest storage error. It stays blank when children only
        // reported not-found, and only a non-blank value triggers reactivation.
        String lastErr = "";

        for (BinaryProviderBase provider : sortedProviders) {
            try {
                return provider.getStream(request);
            } catch (BinaryNotFoundException bfe) {
                log.trace("", bfe);
            } catch (BinaryStorageException bse) {
                log.trace("Binary {} not found in {} : {}", request.getSha1(), provider.getId(), bse.getMessage());
                log.trace("", bse);
                lastErr = " : " + bse.getMessage();
            }
        }

        if (StringUtils.isNotBlank(lastErr)) {
            tryToReactivateAndReload();
        }
        // Thrown both when every child lacks the binary and when they failed; the last error
        // message, if any, is appended.
        throw new BinaryNotFoundException(
                getId() + " can't locate " + request.getSha1() + " in any of it's sub providers " + lastErr);
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        try {
            boolean result = true;

            // The compound assignment below does not short-circuit, so delete runs on every listed
            // provider even after one returns false.
            List<BinaryProviderBase> providers = deleteStrategy.getProviders();

            for (BinaryProviderBase provider : providers) {
                result &= provider.delete(request);
            }

            // Succeeds only if every delete returned true and the strategy covered all children.
            // With 3 children and a strategy that returns 2, the result is false even when both
            // deletes succeed.
            return result && providers.size() == getSubBinaryProviders().size();
        } catch (Exception e) {
            // Any exception, including a ClassCastException or a runtime failure from a child,
            // causes a reactivation attempt and is then rethrown unchanged.
            tryToReactivateAndReload();
            throw e;
        }
    }

    @Nonnull
    @Override
    public BinaryElement addStream(BinaryStream in) {
        // The protector check runs before any provider is chosen or any input is read.
        permittedByLicense();
        // Local copy, so the redundancy used here stays the same even if setRedundancy swaps the
        // field during the write.
        ThreadPoolManager threadExecutorManager = this.threadExecutorManager;

        List<BinaryProviderBase> selectedWriteProviders;

        try {
            selectedWriteProviders = writeStrategy.getProviders(in.getBinaryElement());
        } catch (BinaryStorageException bse) {
            log.warn("{} cannot acquire provider list to write to : {}", getId(), bse.getMessage());
            log.debug("", bse);
            throw bse;
        }

        try {
            BinaryElement binary;
            // With redundancy 1 only the first selected provider gets the stream. An empty list
            // makes get(0) throw, and the catch below wraps that as a BinaryStorageException.
            if (threadExecutorManager.getRedundancy() > 1) {
                binary = writeToSubProviders(in, threadExecutorManager, selectedWriteProviders);
            } else {
                binary = selectedWriteProviders.get(0).addStream(in);
            }
            // Runs after a successful write as well, so a child that recovered is brought back and
            // the strategies are rebuilt.
            tryToReactivateAndReload();
            if (!disableBalanceOnAddStream) {
                // Checks the copy count using the sha1 of the stored result and the headers of the
                // incoming stream.
                cleanAndVerify(new BinaryElementRequestImpl(binary.getSha1(), in.getHeaders()), selectedWriteProviders);
            }
            return binary;
        } catch (Exception e) {
            tryToReactivateAndReload();
            log.debug("", e);
            // Every failure, including a redundancy shortfall from waitForAllProviders, reaches
            // the caller as a BinaryStorageException with the same message.
            throw new BinaryStorageException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("resource")
    private BinaryElement writeToSubProviders(final BinaryStream in, final ThreadPoolManager threadExecutorManager,
                                              final List<BinaryProviderBase> selectedWriteProviders)
            throws InterruptedException, IOException {
        BinaryElement binary;
        // Writes never exceed the number of selected providers. For example, 2 selected providers
        // with redundancy 3 gives 2 legs.
        int amountToWrite = Math.min(selectedWriteProviders.size(),
                threadExecutorManager.getRedundancy());

        // The executor is handed back in the finally block. The try-with-resources closes the
        // buffered stream first, so the stream is closed before the executor is released.
        ExecutorService executorService = threadExecutorManager.acquireExecutor();
        try (final ConcurrentBufferInputBinaryProviderStream mainStream =
                     new ConcurrentBufferInputBinaryProviderStream(
                             in, concurrentStreamBufferSize, concurrentStreamWaitTimeout, amountToWrite, executorService
                     )
        ) {
            // One leg per target. addStreamsInParallel pairs leg i with selected provider i.
            final ConcurrentBufferInputBinaryStreamLeg[] streamLegs = mainStream.getLegs();

            List<Future<BinaryElement>> futures =
                    addStreamsInParallel(selectedWriteProviders, streamLegs, mainStream.getExecutor());

            // Blocks until every leg's write has finished or failed, then applies the
            // minimum-success rule.
            binary = waitForAllProviders(futures);
        } finally {
            threadExecutorManager.releaseExecutor(executorService);
        }

        return binary;
    }

    /**
     * tryToActivate is called on every child, active or not. Strategies are rebuilt only if some
     * child was read-inactive before that attempt, and reload then makes its own pass over the
     * children still inactive.
     */
    private void tryToReactivateAndReload() {
        boolean foundInactiveProvider = false;
        for (BinaryProviderBase selectedWriteProvider : getSubBinaryProviders()) {
            StateAwareBinaryProvider stateAware = (StateAwareBinaryProvider) selectedWriteProvider;
            if (!stateAware.isReadActive()) {
                foundInactiveProvider = true;
            }
            stateAware.tryToActivate();
        }
        if (foundInactiveProvider) {
            reload();
        }
    }

    /**
     * Counts the copies of the binary. The selected providers are all counted as holding it, and
     * other read-active children are asked through exists. With redundancy 2, 2 selected providers
     * and 1 other holder, the count is 3 and the surplus is 1, so optimization is requested.
     * Nothing is deleted here.
     */
    private void cleanAndVerify(BinaryElementRequest request, List<BinaryProviderBase> selectedWriteProviders) {

        List<BinaryProviderBase> activeProviders =
                getSubBinaryProviders().stream()
                        .filter(provider -> !selectedWriteProviders.contains(provider))
                        .filter(provider -> ((StateAwareBinaryProvider) provider).isReadActive())
                        .collect(Collectors.toList());

        int numberOfProvidersWithFile =
                findNumberOfProvidersWithFile(request, activeProviders) + selectedWriteProviders.size();

        int numberOfFilesToDelete = Math.max(0, numberOfProvidersWithFile - threadExecutorManager.getRedundancy());
        if (numberOfFilesToDelete > 0) {
            getCallbackService().needOptimization();
        }
    }

    /**
     * Queries each provider one after another. An exception from exists propagates into
     * addStream's catch, which reports it as a failed write even though the write already
     * succeeded.
     */
    private int findNumberOfProvidersWithFile(BinaryElementRequest request,
                                              List<BinaryProviderBase> activeProviders) {
        List<BinaryProvider> result = Lists.newArrayList();
        for (BinaryProviderBase fileBinaryProvider : activeProviders) {
            boolean exists = fileBinaryProvider.exists(request).exists();
            if (exists) {
                result.add(fileBinaryProvider);
            }
        }
        return result.size();
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        // Each child's free and total space is pushed into a calculator built with the redundancy.
        // getStorageInfo is called twice per child, once for each figure.
        ThreadPoolManager threadExecutorManager = this.threadExecutorManager;
        List<BinaryProviderBase> subBinaryProviders = getSubBinaryProviders();
        ShardingDiskSpaceCalculator freeSpace = new ShardingDiskSpaceCalculator(threadExecutorManager.getRedundancy());
        ShardingDiskSpaceCalculator total = new ShardingDiskSpaceCalculator(threadExecutorManager.getRedundancy());
        for (BinaryProviderBase subBinaryProvider : subBinaryProviders) {
            freeSpace.push(subBinaryProvider.getStorageInfo().getFreeSpace());
            total.push(subBinaryProvider.getStorageInfo().getTotalSpace());
        }

        long freSpaceValue = freeSpace.calculate();
        long totalValue = total.calculate();
        // Usage is total minus free, and the percentages are truncated by the long cast. For total
        // 1000 and free 333, usage is 667, which gives 66% used and 33% free. A total of 0 gives
        // NaN, which the cast turns into 0.
        long usageValue = totalValue - freSpaceValue;

        long usageSpaceInPercent = (long) ((usageValue / (double) totalValue) * 100d);
        long freeSpaceInPercent = (long) ((freSpaceValue / (double) totalValue) * 100d);

        return new StorageInfoImpl(totalValue, usageValue, freSpaceValue, usageSpaceInPercent,
                freeSpaceInPercent);
    }

    /**
     * Every future is awaited in order. An ExecutionException is unwrapped to its cause, and the
     * last non-null result is kept. With 3 futures, 1 failure and lenientLimit 0 at redundancy 3,
     * there are 2 successes against a need of 3, so the first recorded failure is thrown.
     */
    BinaryElement waitForAllProviders(List<Future<BinaryElement>> futures) {
        BinaryElement binary = null;
        List<RuntimeException> exceptions = Lists.newArrayList();

        for (Future<BinaryElement> future : futures) {
            try {
                BinaryElement temp = future.get();
                binary = temp != null ? temp : binary;
            } catch (ExecutionException e) {
                String message = "Failed to stream binary to sub provider: " + e.getMessage();
                log.error(message, e);
                exceptions.add(new RuntimeException(message, e.getCause()));
            } catch (Exception e) {
                String message = "Failed to stream binary to sub provider: " + e.getMessage();
                log.error(message, e);
                exceptions.add(new RuntimeException(message, e));
            }
        }
        // getRedundancy reads the current manager field, not the instance captured at the start of
        // addStream.
        int minimalRedundancy = lenientLimit < 1 ? getRedundancy() : lenientLimit;
        int successfulWrites = futures.size() - exceptions.size();
        if (successfulWrites < minimalRedundancy) {
            // There can be too few successes with no exceptions when fewer providers were selected
            // than required, for example 2 futures against a redundancy of 3.
            if (exceptions.isEmpty()) {
                throw new RuntimeException("Successfully wrote to " + successfulWrites +
                        " providers, expected to write to at least " + minimalRedundancy + ". Check " +
                        "previous logs for more details");
            }
            throw exceptions.get(0);
        }

        // Enough writes succeeded, but none returned an element.
        if (binary == null) {
            throw new RuntimeException("Failed to add stream to all sub providers");
        }
        return binary;
    }

    /**
     * Submits one task per leg and returns the futures without waiting. Because amountToWrite is
     * capped by the list size, index i always has a matching provider.
     */
    private List<Future<BinaryElement>> addStreamsInParallel(
            List<BinaryProviderBase> selectedWriteProviders,
            ConcurrentBufferInputBinaryStreamLeg[] inputStreamLegs,
            ExecutorService executor) {
        List<Future<BinaryElement>> futures = Lists.newArrayList();
        for (int i = 0; i < inputStreamLegs.length; i++) {
            BinaryProviderBase provider = selectedWriteProviders.get(i);
            ConcurrentBufferInputBinaryStreamLeg leg = inputStreamLegs[i];
            // Captured on the calling thread and bound inside the task, because pool threads do
            // not share the caller's thread-bound context.
            ArtifactoryStorageContext context = StorageContextHelper.get();
            Future<BinaryElement> future = executor.submit(() -> {
                ArtifactoryContextThreadBinder.bind(context);
                ArtifactoryHome.bind(context.getArtifactoryHome());
                try {
                    return provider.addStream(leg);
                } catch (Exception e) {
                    // leg.remove() runs on the failed leg before the exception goes into the
                    // future, where waitForAllProviders picks it up.
                    leg.remove();
                    throw e;
                }
            });
            futures.add(future);
        }
        return futures;
    }


    /**
     * Supports three behaviors; any other value throws when reload runs. Each strategy gets this
     * provider and either the redundancy number or the whole manager.
     */
    private ReadStrategy resolveReadStrategy() {
        ThreadPoolManager threadExecutorManager = this.threadExecutorManager;
        switch (readBehavior) {
            case roundRobin:
                return new RoundRobinReadStrategy(this, threadExecutorManager.getRedundancy());
            case zone:
                return new ZoneReadStrategy(this, threadExecutorManager);
            case crossNetworkStrategy:
                return new CrossNetworkReadStrategy(this, threadExecutorManager);
            default:
                throw new IllegalArgumentException("Read behavior " + readBehavior + " not supported!");
        }
    }

    /**
     * Supports seven behaviors; any other value throws IllegalArgumentException from reload. The
     * free-space variants also take the sampling interval.
     */
    private WriteStrategy resolveWriteStrategy() {
        ThreadPoolManager threadExecutorManager = this.threadExecutorManager;
        switch (writeBehavior) {
            case roundRobin:
                return new RoundRobinWriteStrategy(this, threadExecutorManager.getRedundancy());
            case zone:
                return new ZoneWriteStrategy(this, threadExecutorManager);
            case crossNetworkStrategy:
                return new CrossNetworkWriteStrategy(this, threadExecutorManager);
            case freeSpace:
                return new FreeSpaceWriteStrategy(this, threadExecutorManager.redundancy, freeSpaceSampleInterval);
            case percentageFreeSpace:
                return new FreeSpacePercentageWriteStrategy(this, threadExecutorManager.getRedundancy(), freeSpaceSampleInterval);
            case zoneFreeSpace:
                return new ZoneFreeSpaceWriteStrategy(this, threadExecutorManager, freeSpaceSampleInterval);
            case zonePercentageFreeSpace:
                return new ZoneFreeSpacePercentageWriteStrategy(this, threadExecutorManager, freeSpaceSampleInterval);
            default:
                throw new IllegalArgumentException("Write behavior " + writeBehavior + " not supported!");
        }
    }

    /**
     * Always builds a DeleteAllStrategy, whatever the configured behaviors.
     */
    private DeleteStrategy resolveDeleteStrategy() {
        return new DeleteAllStrategy(this);
    }


    /**
     * Any exception from balancing is logged and swallowed, so callers never see a failed run. The
     * log line reports the elapsed milliseconds.
     */
    public void optimize() {
        try {
            long start = System.currentTimeMillis();
            log.info("Balance mechanism activated for sharding provider {}", getId());

            balanceInternal();

            log.info("Checksum synchronization took " + (System.currentTimeMillis() - start) + "ms");
        } catch (Exception e) {
            log.error("Failed to balance sub providers under sharding provider " + getId() + ": ", e);
        }
    }

    /**
     * goes over all files and makes sure they are placed in the correct locations
     */
    private void balanceInternal() {

        log.info("Synchronizing Binary Stores");

        // Balancing runs only when every child is read-active. Otherwise it logs an error and
        // returns without touching anything.
        List<BinaryProviderBase> activeProviders = getSubBinaryProviders().stream().filter(
                binaryProvider -> ((StateAwareBinaryProvider) binaryProvider).isReadActive()).
                collect(Collectors.toList());

        if (activeProviders.size() != getSubBinaryProviders().size()) {
            log.error("Can't sync file stores since not all providers are active");
            return;
        }

        // Covers the 256 two-digit lowercase hex subdirectories. For example, i = 0 gives "00" and
        // i = 171 gives "ab".
        for (int i = 0; i < 256; i++) {
            String filestoreSubDir = String.format("%02X", i & 0xFF).toLowerCase();
            log.debug("Starting Folder balance for directory:{}", filestoreSubDir);
            Map<String, Set<BinaryProviderBase>> fileProviders = getContainingProvidersMap(filestoreSubDir);

            // The timer restarts for each subdirectory. Once the limit passes, the method returns,
            // and the remaining subdirectories wait for the next optimize call.
            long startTime = System.currentTimeMillis();
            for (String sha1 : fileProviders.keySet()) {


                log.trace("Starting binary balancing for checksum: {}", sha1);

                BinaryElementRequest request = new BinaryElementRequestImpl(sha1);

                Set<BinaryProviderBase> available = fileProviders.get(sha1);
                // The pair lists the providers that should receive a copy first, and those that
                // should lose theirs second. Adds run before deletes, so a copy is placed before
                // another is removed.
                Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance =
                        writeStrategy.balance(available);

                for (BinaryProviderBase toAdd : balance.getFirst()) {
                    try {
                        log.trace("Adding {} to {}", sha1, toAdd);
                        // The source is whichever holder the set's iterator yields first. An
                        // IOException is logged and the next target is tried; other exceptions end
                        // the run through optimize.
                        toAdd.addStream(getCallbackService().createBinaryStream(
                                available.iterator().next().getStream(request)));
                    } catch (IOException e) {
                        log.error("Failed to add stream during balance for sha1: {}", sha1, e);
                    }
                }

                for (BinaryProviderBase toDelete : balance.getSecond()) {
                    toDelete.delete(request);
                }

                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime > maxBalancingRunTime) {
                    log.info("Stopping due to Round Runtime limit due (last balanced checksum: {})", sha1);
                    return;
                }
                log.trace("Finished binary balance with checksum: {}", sha1);
            }
            log.debug("Finished balance for directory:{}", filestoreSubDir);
        }
        log.info("Successfully Finished Binary Stores Optimization");
    }

    /**
     * Maps each checksum in one subdirectory to the set of providers holding it. A provider whose
     * listing fails is logged and skipped, so the map lacks its entries for this pass.
     */
    private Map<String, Set<BinaryProviderBase>> getContainingProvidersMap(String filestoreSubDir) {
        Map<String, Set<BinaryProviderBase>> fileProviders = Maps.newHashMap();

        List<BinaryProviderBase> providers;

        try {
            // Called with a null request to get the full list of providers to scan.
            providers = readStrategy.getProviders(null);
        } catch (BinaryStorageException bse) {
            log.warn("Failed to acquire provider list to read from: {}", bse.getMessage());
            log.debug("", bse);
            throw bse;
        }

        Map<String, String> requestHeaders = new HashMap<>();
        // Every listing request carries the skip-cache header set to "true".
        requestHeaders.put(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), "true");

        for (BinaryProviderBase provider : providers) {

            // The collector fills the pipe with serialized BinaryElement objects. All three
            // streams are closed when each provider's pass ends.
            try (PipedInputStream in = new PipedInputStream();
                 PipedOutputStream out = new PipedOutputStream(in);
                 ObjectInputStream fileList =
                         BinaryProviderFileListCollector.getFileListStream(provider, filestoreSubDir, requestHeaders, in, out)) {
                while (true) {
                    BinaryElement binaryInfo = readNextElementFromStream(fileList);
                    if (binaryInfo == null) {
                        break;
                    }
                    String checksum = binaryInfo.getSha1();
                    // The first sighting of a checksum creates its set; later providers are added
                    // to it, so a checksum on three children maps to a set of three.
                    if (fileProviders.containsKey(checksum)) {
                        fileProviders.get(checksum).add(provider);
                        continue;
                    }
                    fileProviders.put(checksum, Sets.newHashSet(provider));
                }
            } catch (Exception e) {
                log.error("Failed to get file list from provider {} : {}", provider.getId(), e.getMessage());
                log.debug("", e);
            }
        }

        return fileProviders;
    }


    /**
     * Returns null at end of stream so the caller's loop stops. Other read or class errors
     * propagate to the per-provider catch.
     */
    private BinaryElement readNextElementFromStream(ObjectInputStream fileList)
            throws IOException, ClassNotFoundException {
        BinaryElement binaryInfo = null;
        try {
            binaryInfo = (BinaryElement) fileList.readObject();
        } catch (EOFException eof) {
            log.debug("EOF received on incoming file list stream: ", eof);
        }
        return binaryInfo;
    }


    @Override
    public boolean tryToActivate() {
        boolean success = true;
        for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
            // The && short-circuits, so once a child fails to activate, later children are not
            // asked. If the second of three fails, the third is never tried.
            success = success && ((StateAwareBinaryProvider) providerBase).tryToActivate();
        }
        return success;
    }


    @Override
    public boolean isReadActive() {
        // With a single copy, a read can only succeed if every child is read-active. With more
        // copies, one active child is enough.
        if (threadExecutorManager.getRedundancy() == 1) {
            boolean active = true;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active = active && ((StateAwareBinaryProvider) providerBase).isReadActive();
            }

            return active;
        } else {
            boolean active = false;
            for (BinaryProviderBase providerBase : getSubBinaryProviders()) {
                active = active || ((StateAwareBinaryProvider) providerBase).isReadActive();
            }

            return active;
        }
    }

    @Override
    public boolean isWriteActive() {
        // With redundancy 1 any write-active writeable child is enough. Otherwise at least
        // redundancy children must be write-active, and counting stops at that number. With
        // redundancy 2 and children [inactive, active, active], the result is true.
        int redundancy = threadExecutorManager.getRedundancy();
        if (redundancy == 1) {
            for (BinaryProviderBase providerBase : getWriteableSubBinaryProviders()) {
                if (((StateAwareBinaryProvider) providerBase).isWriteActive()) {
                    return true;
                }
            }
            return false;
        } else {
            int totalActive = 0;
            for (BinaryProviderBase providerBase : getWriteableSubBinaryProviders()) {
                if (((StateAwareBinaryProvider) providerBase).isWriteActive()) {
                    if (++totalActive == redundancy) {
                        break;
                    }
                }
            }
            return totalActive >= redundancy;
        }
    }

    public void destroy() {
    }

    /**
     * Reads the current manager, so it reflects any setRedundancy call.
     */
    public int getRedundancy() {
        return threadExecutorManager.getRedundancy();
    }

    public void setRedundancy(int redundancy) {
        // Builds a new manager with the existing spare and idle settings. It calls neither
        // validateRedundancy nor reload, so the strategies keep the manager or redundancy they
        // were built with until the next reload.
        threadExecutorManager = new ThreadPoolManager(redundancy, minSpareUploaderExecutor, uploaderCleanupIdleTime);
    }

    private void permittedByLicense() {
        // Delegates to the protector built in initialize, passing the message to use if the
        // operation is refused.
        String errorMessage = "Redundant Sharding binary provider is supported only with HA license";
        binaryProviderProtector.assertPermitted(errorMessage);
    }
}
