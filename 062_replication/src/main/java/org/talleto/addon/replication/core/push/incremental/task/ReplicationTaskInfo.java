/*
 * Describes one replication item by event type, repository path, timestamp and whether it came
 * from a recorded replication error. Three constructors adapt storage events, replication errors
 * and stats events, and each delegates to the field constructor. Only the error-based one sets
 * errorTask to true.
 */
package org.talleto.addon.replication.core.push.incremental.task;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.talleto.addon.replication.core.ReplicationUtils;
import org.talleto.addon.replication.core.StatsEventInfo;
import org.talleto.addon.replication.core.push.incremental.dependency.DependencyResult;
import org.talleto.addon.replication.core.push.incremental.dependency.DependencyUtil;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.event.EventInfo;
import org.talleto.storage.replication.errors.ReplicationErrorInfo;

/**
 * Immutable data-class used to store common replication task information
 */
@Getter
@EqualsAndHashCode
@ToString
public class ReplicationTaskInfo {
    private final ReplicationEventType taskType;
    private final RepoPath taskPath;
    private final boolean errorTask;
    private final long taskTime;

    /**
     * The event type is derived from the whole event by ReplicationUtils, and the path string is
     * turned into a RepoPath.
     */
    public ReplicationTaskInfo(EventInfo eventInfo) {
        this(ReplicationUtils.getReplicationEventType(eventInfo),
                RepoPathFactory.create(eventInfo.getPath()),
                eventInfo.getTimestamp(),
                false);
    }

    public ReplicationTaskInfo(ReplicationErrorInfo errorInfo) {
        this(errorInfo.getTaskType(), errorInfo.getTaskPath(), errorInfo.getTaskTime(), true);
    }

    public ReplicationTaskInfo(StatsEventInfo statsEventInfo) {
        this(statsEventInfo.getEventType(),
             statsEventInfo.getRepoPath(),
             statsEventInfo.getTimestamp(),
             false);
    }

    public ReplicationTaskInfo(ReplicationEventType taskType, RepoPath taskPath, long taskTime, boolean isErrorTask) {
        this.taskType = taskType;
        this.taskPath = taskPath;
        this.taskTime = taskTime;
        this.errorTask = isErrorTask;
    }

    /**
     * Delegates the decision to DependencyUtil with this task first, and keeps both tasks in the
     * result alongside the flag.
     */
    public DependencyResult dependsOn(ReplicationTaskInfo otherTask) {
        boolean depends = DependencyUtil.itemDependsOn(this, otherTask);
        return new DependencyResult(this, otherTask, depends);
    }

    /**
     * Compares only type, path and time, so an error-derived and an event-derived info for the
     * same item match here. The generated equals also compares errorTask and treats them as
     * different.
     */
    public boolean sameTask(ReplicationTaskInfo other) {
        if (other == null) {
            return false;
        }

        return other.taskType.equals(this.taskType)
                && other.taskPath.equals(this.taskPath)
                && other.taskTime == this.taskTime;
    }
}
