package org.talleto.addon.replication.core.push.incremental.dependency;

import lombok.Value;

import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;

/**
 * Result of comparing two tasks to find if one depends on the other
 */
@Value
public class DependencyResult {
    private final ReplicationTaskInfo task;
    private final ReplicationTaskInfo otherTask;
    private final boolean dependsOnTask;
}
