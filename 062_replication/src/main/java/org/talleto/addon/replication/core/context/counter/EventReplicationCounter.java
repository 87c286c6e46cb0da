/*
 * Implements the counter contract without counting. Every increment and getter returns zero and
 * keeps no state, finished returns an empty string, and hadEventErrors is always false. Callers
 * that read counts or the summary from this counter get zeros and an empty string, whatever events
 * happened.
 */
package org.talleto.addon.replication.core.context.counter;

public class EventReplicationCounter implements ReplicationCounter {

    public EventReplicationCounter() {
        //trivial.
    }

    /**
     * Returning 0 instead of a running total means any caller logic keyed on the returned count
     * sees zero every time.
     */
    @Override
    public long incrementPropertiesChange() {
        return 0;
    }

    @Override
    public long incrementPropertiesErrors() {
        return 0;
    }

    @Override
    public long incrementStatisticsChange() {
        return 0;
    }

    @Override
    public long incrementDelete() {
        return 0;
    }

    @Override
    public long incrementDeleteErrors() {
        return 0;
    }

    @Override
    public long incrementDeploy() {
        return 0;
    }

    @Override
    public long incrementDeployErrors() {
        return 0;
    }

    @Override
    public long incrementMkDir() {
        return 0;
    }

    @Override
    public long incrementStatsErrors() {
        return 0;
    }

    @Override
    public long getDeletesCount() {
        return 0;
    }

    @Override
    public long getDeleteErrorsCount() {
        return 0;
    }

    @Override
    public long getStatsChangeCount() {
        return 0;
    }

    @Override
    public long getDeploysCount() {
        return 0;
    }

    @Override
    public long getDeployErrorsCount() {
        return 0;
    }

    @Override
    public long getMkDirsCount() {
        return 0;
    }

    @Override
    public long getStatsErrorsCount() {
        return 0;
    }

    @Override
    public String finished(String replicationType) {
        return "";
    }

    @Override
    public boolean hadEventErrors() {
        return false;
    }
}
