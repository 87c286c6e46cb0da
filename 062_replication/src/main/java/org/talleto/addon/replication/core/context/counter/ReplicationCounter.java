/*
 * Defines the contract for tallying replication events. The increment methods return a long: the
 * new count in BasicReplicationCounter and zero in EventReplicationCounter. The getters read the
 * counts, hadEventErrors reports failures, and finished ends the tally.
 */
package org.talleto.addon.replication.core.context.counter;

public interface ReplicationCounter {

    long incrementPropertiesChange();

    long incrementPropertiesErrors();

    long incrementStatisticsChange();

    long incrementDelete();

    long incrementDeleteErrors();

    long incrementDeploy();

    long incrementDeployErrors();

    long incrementMkDir();

    long incrementStatsErrors();

    long getDeletesCount();

    long getDeleteErrorsCount();

    long getStatsChangeCount();

    long getDeploysCount();

    long getDeployErrorsCount();

    long getMkDirsCount();

    long getStatsErrorsCount();

    /**
     * BasicReplicationCounter stamps its end time here and returns a formatted summary, while
     * EventReplicationCounter returns an empty string.
     */
    String finished(String replicationType);

    boolean hadEventErrors();
}
