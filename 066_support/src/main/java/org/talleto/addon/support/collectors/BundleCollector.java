/*
 * Builds a support bundle's content. It hands seven collection steps, one per kind of content, to
 * the executor at once and waits until all of them finish. Each step writes into the same data
 * folder using its own part of the bundle configuration. The result counts the steps that returned
 * true, so failed and empty steps are simply left out of the count.
 */
package org.talleto.addon.support.collectors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.talleto.support.config.bundle.BundleConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs every collection step of a bundle on the executor, each into the bundle's data folder, and waits for all.
 */
public class BundleCollector {
    private static final Logger log = LoggerFactory.getLogger(BundleCollector.class);

    private final ExecutorService executorService;
    private final SupportBundleCollectorService collectorService;

    public BundleCollector(ExecutorService executorService, SupportBundleCollectorService collectorService) {
        this.executorService = executorService;
        this.collectorService = collectorService;
    }

    /**
     * @return the number of steps that collected something
     */
    public int generateContent(File dataDir, BundleConfiguration config) {
        // The lambdas read each part of the configuration only when they run. A null part is
        // passed on to the collector service as null.
        List<Callable<Boolean>> steps = new ArrayList<>();
        steps.add(() -> collectorService.doCollectSystemLogs(dataDir, config.getSystemLogsConfiguration()));
        steps.add(() -> collectorService.doCollectSystemInfo(dataDir, config.getSystemInfoConfiguration()));
        steps.add(() -> collectorService.doCollectSecurityConfig(dataDir, config.getSecurityInfoConfiguration()));
        steps.add(() -> collectorService.doCollectConfigDescriptor(dataDir, config.getConfigDescriptorConfiguration()));
        steps.add(() -> collectorService.doCollectConfigurationFiles(dataDir, config.getConfigFilesConfiguration()));
        steps.add(() -> collectorService.doCollectThreadDump(dataDir, config.getThreadDumpConfiguration()));
        steps.add(() -> collectorService.doCollectStorageSummary(dataDir, config.getStorageSummaryConfiguration()));
        int collected = 0;
        try {
            // invokeAll blocks until every step is done. The futures come back in the order the
            // steps were added.
            for (Future<Boolean> step : executorService.invokeAll(steps)) {
                try {
                    // A step that returns false or null is not counted.
                    if (Boolean.TRUE.equals(step.get())) {
                        collected++;
                    }
                } catch (ExecutionException e) {
                    // A failed step is only logged, and the loop goes on. For example, if one of
                    // the 7 steps throws and two return false, the result is 4.
                    log.error("Support content collection failed", e.getCause());
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during invokeAll or get ends the loop. The thread's interrupt flag is
            // set again, and the count so far is returned.
            Thread.currentThread().interrupt();
        }
        return collected;
    }
}
