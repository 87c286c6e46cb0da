/*
 * Decides whether a replication task must wait for an earlier task, from the event types of both
 * tasks and the relation between their paths. itemDependsOn works out four facts: same path, the
 * earlier path being an ancestor, the task's path being an ancestor, and same event type. It then
 * passes them to a handler chosen by the task's own type. Any other task type never depends.
 */
package org.talleto.addon.replication.core.push.incremental.dependency;

import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;
import org.talleto.util.RepoPathUtils;

/**
 * The private constructor stops instantiation, so only the static methods are used.
 */
public abstract class DependencyUtil {
    private DependencyUtil() {
    }

    /**
     * Checks if that task depends on a previous task, according to the task type and the relation of their paths
     *
     * @param task         Replication task to check
     * @param previousTask Previous replication task it is compared to
     * @return true if the task depends on the previous task
     */
    public static boolean itemDependsOn(ReplicationTaskInfo task, ReplicationTaskInfo previousTask) {
        boolean samePathAsOther = isSamePath(task, previousTask);
        boolean subPathOfOther = isSubPathOf(task, previousTask);
        boolean ancestorOfOther = isAncestorOf(task, previousTask);
        boolean sameEventTypeAsOther = isSameEventType(task, previousTask);

        // MKDIR waits for a DELETE or MKDIR on the same path or an ancestor. DEPLOY waits for
        // anything on the same path, or a DELETE or MKDIR on an ancestor. DELETE waits for
        // anything on the same path or below it, or a DELETE on an ancestor. PROPERTY_CHANGE waits
        // for anything on the same path, or a DELETE on an ancestor.
        switch (task.getTaskType()) {
            case MKDIR:
                return handleMkDir(previousTask, samePathAsOther, subPathOfOther);
            case DEPLOY:
                return handleDeploy(previousTask, samePathAsOther, subPathOfOther);
            case DELETE:
                return handleDelete(samePathAsOther, subPathOfOther, ancestorOfOther, sameEventTypeAsOther);
            case PROPERTY_CHANGE:
                return handlePropChange(previousTask, samePathAsOther, subPathOfOther);
            default:
                return false;
        }
    }

    /*
    * DEP CHECK FOR MKDIR EVENTS
    */
    private static boolean handleMkDir(ReplicationTaskInfo otherTask, boolean samePathAsOther,
            boolean subPathOfOther) {
        // The same-path and ancestor branches apply the same test, so only the path relation
        // decides whether the type check runs.
        if (samePathAsOther) {
            return ReplicationEventType.DELETE == otherTask.getTaskType() ||
                    ReplicationEventType.MKDIR == otherTask.getTaskType();
        } else if (subPathOfOther) {
            return ReplicationEventType.DELETE == otherTask.getTaskType() ||
                    ReplicationEventType.MKDIR == otherTask.getTaskType();
        }

        return false;
    }

    /*
     * DEP CHECK FOR PROPERTY EVENTS
     */
    private static boolean handlePropChange(ReplicationTaskInfo otherTask,
            boolean samePathAsOther,
            boolean subPathOfOther) {
        // Any earlier task on the same path blocks a property change, because the properties must
        // land after that node's state is settled.
        if (samePathAsOther) {
            return true;
        } else {
            return subPathOfOther &&
                    otherTask.getTaskType() == ReplicationEventType.DELETE;
        }
    }

    /*
     * DEP CHECK FOR DELETE EVENTS
     */
    private static boolean handleDelete(boolean samePathAsOther,
            boolean subPathOfOther,
            boolean ancestorOfOther,
            boolean sameEventTypeAsOther) {
        if (samePathAsOther) {
            return true;
        }

        // For example, deleting /a/b after a delete of /a depends on it, while deleting /a/b after
        // a deploy of /a does not.
        if (subPathOfOther && sameEventTypeAsOther) {
            return true;
        }

        // Deleting a folder must wait for earlier tasks of any type below it. For example,
        // deleting /a waits for a deploy of /a/b.
        return ancestorOfOther;
    }

    /*
     * DEP CHECK FOR DEPLOY EVENTS
     */
    private static boolean handleDeploy(ReplicationTaskInfo otherTask,
            boolean samePathAsOther,
            boolean subPathOfOther) {

        if (samePathAsOther) {
            return true;
        }

        // A deploy under a path waits only for a delete or mkdir of that ancestor. A property
        // change on the ancestor does not block it.
        return subPathOfOther &&
                (ReplicationEventType.DELETE == otherTask.getTaskType() ||
                        ReplicationEventType.MKDIR == otherTask.getTaskType());
    }

    private static boolean isSameEventType(ReplicationTaskInfo task,
            ReplicationTaskInfo otherTask) {
        return task.getTaskType().equals(otherTask.getTaskType());
    }

    private static boolean isSamePath(ReplicationTaskInfo task, ReplicationTaskInfo otherTask) {
        return task.getTaskPath().equals(otherTask.getTaskPath());
    }

    /**
     * @return true if the other task's RepoPath is an ancestor (at any depth) of the task's RepoPath
     */
    private static boolean isSubPathOf(ReplicationTaskInfo task, ReplicationTaskInfo otherTask) {
        RepoPath repoPath = task.getTaskPath();
        RepoPath otherRepoPath = otherTask.getTaskPath();
        return RepoPathUtils.isAncestorOf(otherRepoPath, repoPath);
    }

    /**
     * Arguments are passed in the reverse order to isSubPathOf, so this is true when the task's
     * own path is an ancestor of the other task's path.
     */
    private static boolean isAncestorOf(ReplicationTaskInfo task, ReplicationTaskInfo otherTask) {
        RepoPath repoPath = task.getTaskPath();
        RepoPath otherRepoPath = otherTask.getTaskPath();
        return RepoPathUtils.isAncestorOf(repoPath, otherRepoPath);
    }
}
