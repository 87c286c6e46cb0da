/*
 * Tallies the events and errors of one folder replication and reports a summary line. The counters
 * are atomic, so several threads may increment them. The clock starts at construction, and calling
 * finished freezes the end time. After that, the events-per-second rate is measured over that
 * fixed span rather than up to the current time.
 */
package org.talleto.addon.replication.core.context.counter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicLong;

public class FullReplicationCounter implements ReplicationCounter {
    /**
     * Prints at most two decimals and no grouping, e.g. 3.14159 becomes 3.14 and 12.5 stays 12.5.
     */
    private final NumberFormat numberFormat = new DecimalFormat("###.##");
    private final AtomicLong propertyChange = new AtomicLong();
    private final AtomicLong propertyChangeErrors = new AtomicLong();
    private final AtomicLong statsChange = new AtomicLong();
    private final AtomicLong delete = new AtomicLong();
    private final AtomicLong deleteErrors = new AtomicLong();
    private final AtomicLong deploy = new AtomicLong();
    private final AtomicLong deployErrors = new AtomicLong();
    private final AtomicLong makeDir = new AtomicLong();
    private final AtomicLong statsErrors = new AtomicLong();
    private final String folder;
    private final long startTime;
    /**
     * Zero until finished runs; getDurationNanos takes zero to mean the replication is still
     * running.
     */
    private long endTime;

    public FullReplicationCounter(String folder) {
        this.folder = folder;
        this.startTime = System.nanoTime();
    }

    @Override
    public long incrementPropertiesChange() {
        return propertyChange.incrementAndGet();
    }

    @Override
    public long incrementPropertiesErrors() {
        return propertyChangeErrors.incrementAndGet();
    }

    @Override
    public long incrementStatisticsChange() {
        return statsChange.incrementAndGet();
    }

    @Override
    public long incrementDelete() {
        return delete.incrementAndGet();
    }

    @Override
    public long incrementDeleteErrors() {
        return deleteErrors.incrementAndGet();
    }

    @Override
    public long incrementDeploy() {
        return deploy.incrementAndGet();
    }

    @Override
    public long incrementDeployErrors() {
        return deployErrors.incrementAndGet();
    }

    @Override
    public long incrementMkDir() {
        return makeDir.incrementAndGet();
    }

    @Override
    public long incrementStatsErrors() {
        return statsErrors.incrementAndGet();
    }

    @Override
    public long getDeletesCount() {
        return delete.get();
    }

    @Override
    public long getDeleteErrorsCount() {
        return deleteErrors.get();
    }

    @Override
    public long getStatsChangeCount() {
        return statsChange.get();
    }

    @Override
    public long getDeploysCount() {
        return deploy.get();
    }

    @Override
    public long getDeployErrorsCount() {
        return deployErrors.get();
    }

    @Override
    public long getMkDirsCount() {
        return makeDir.get();
    }

    @Override
    public long getStatsErrorsCount() {
        return statsErrors.get();
    }

    @Override
    public boolean hadEventErrors() {
        // Only deploy, delete and property errors count here; statistics errors are tallied but
        // ignored by this check.
        return deployErrors.get() != 0 || deleteErrors.get() != 0 || propertyChangeErrors.get() != 0;
    }

    @Override
    public String finished(String replicationType) {
        // The end is recorded first so the rate in the summary, and any later rate query, use the
        // same fixed span.
        this.endTime = System.nanoTime();
        return printProgress(replicationType);
    }

    private String printProgress(String replicationType) {
        // Directory creations appear in the message but, unlike the other four counts, are left
        // out of the rate.
        String summeryMessage = String.format(
                "Completed %s folder replication for %s with %s deployed files, %s deleted files, %s properties change, %s statistics change, %s mkDirs... " +
                        "average events per second %s",
                replicationType, folder, deploy.get(), delete.get(), propertyChange.get(), statsChange.get(),
                makeDir, getItemsPerSecond()
        );
        return summeryMessage;
    }

    public String getItemsPerSecond() {
        long duration = getDurationNanos();
        double durationSecs = duration / 1000000000d;
        // Example: 30 deploys, 10 deletes and no other counted events over 4 seconds give 10
        // events per second, printed as 10.
        double itemsPerSecond = (deploy.get() + delete.get() + propertyChange.get() + statsChange.get()) / durationSecs;
        return numberFormat.format(itemsPerSecond);
    }

    private long getDurationNanos() {
        // Before finished, the span runs to the current time, so the rate keeps changing while the
        // replication is in progress.
        return (endTime > 0) ? (endTime - startTime) : System.nanoTime() - startTime;
    }
}
