/*
 * Keeps a thread-safe tally of replication events for one folder. Each increment and read works on
 * its own AtomicLong, so concurrent workers can count without locks. The clock starts in the
 * constructor. finished stamps the end time and builds a summary with the counts and an
 * events-per-second rate. Before finished is called, the rate uses the time elapsed so far.
 */
package org.talleto.addon.replication.core.context.counter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter to hold information about the progress of the replication for a single root folder
 */
public class BasicReplicationCounter implements ReplicationCounter {
    /**
     * The pattern prints at most two decimals and no trailing zeros: 7.0/3 prints "2.33" and 3.0
     * prints "3". DecimalFormat is not thread-safe, and it is used only in getItemsPerSecond.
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
     * Zero means the run has not finished. The field is a plain long, not atomic like the counts.
     */
    private long endTime;

    /**
     * When set, the name is appended to the replication type in the summary, for example "push"
     * becomes "push <name>".
     */
    private String strategyName;

    public BasicReplicationCounter(String folder) {
        this.folder = folder;
        startTime = System.nanoTime();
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
    public long getStatsChangeCount() {
        return statsChange.get();
    }

    @Override
    public boolean hadEventErrors() {
        // Only deploy, delete and property errors count here; statistics errors do not affect the
        // result.
        return deployErrors.get() != 0 || deleteErrors.get() != 0 || propertyChangeErrors.get() != 0;
    }

    public String getStrategyName() {
        return strategyName;
    }

    public void setStrategyName(String fullReplicatorName) {
        this.strategyName = fullReplicatorName;
    }

    @Override
    public String finished(String replicationType) {
        // Each call stamps a new end time, so calling it again lengthens the measured duration.
        endTime = System.nanoTime();
        return printProgress(replicationType);
    }

    private String printProgress(String replicationType) {
        if (strategyName != null) {
            replicationType = replicationType + " " + strategyName;
        }
        return String
                .format("Completed %s folder replication for %s with %s deployed files, %s deleted files, %s properties change, %s statistics change, %s mkDirs... average events per second %s", replicationType,
                        folder, deploy.get(), delete.get(), propertyChange.get(), statsChange.get(), makeDir,
                        getItemsPerSecond());
    }

    /**
     * Counts deploys, deletes, property changes and statistics changes, but not mkdirs or errors.
     * For example, 50 events over 2,000,000,000 ns gives 2.0 s, a rate of 25.0, printed as "25".
     */
    private String getItemsPerSecond() {
        long duration = getDurationNanos();
        double durationSecs = (duration) / 1000000000.0;
        double itemsPerSecond = ((deploy.get() + delete.get() + propertyChange.get() + statsChange.get()) / durationSecs);
        return numberFormat.format(itemsPerSecond);
    }

    private long getDurationNanos() {
        // A zero end time means the run is not finished, so the current time is used instead.
        return endTime > 0 ? endTime - startTime : System.nanoTime() - startTime;
    }

    @Override
    public String toString() {
        return "BasicReplicationCounter{" +
                ", propertyChange=" + propertyChange +
                ", propertyChangeErrors=" + propertyChangeErrors +
                ", statsChange=" + statsChange +
                ", delete=" + delete +
                ", deleteErrors=" + deleteErrors +
                ", deploy=" + deploy +
                ", deployErrors=" + deployErrors +
                ", makeDir=" + makeDir +
                ", statsErrors=" + statsErrors +
                ", folder='" + folder + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", strategyName='" + strategyName + '\'' +
                '}';
    }
}
