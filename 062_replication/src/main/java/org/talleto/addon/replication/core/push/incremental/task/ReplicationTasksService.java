package org.talleto.addon.replication.core.push.incremental.task;

import java.util.List;

import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.context.server.TargetServerInfo;

/**
 * Provide methods for generating replication tasks for a given replication configuration and time range.
 *
 */
public interface ReplicationTasksService {
    /**
     * Find all replication tasks between the given time range which conform to the given replication setting.
     *
     * @param from        range start timestamp
     * @param to          exclusive range end timestamp
     * @param settings    target replication settings
     * @param context     current replication context
     * @param targetServerInfo target server info
     * @param withErrors  indicator for whether to take into consideration existing replication errors
     * @return list of replication tasks
     */
    List<ReplicationTask> getReplicationTasks(long from,
                                              long to,
                                              PushReplicationSettings settings,
                                              ReplicationContext<PushReplicationSettings> context,
                                              TargetServerInfo targetServerInfo,
                                              boolean withErrors);
}
