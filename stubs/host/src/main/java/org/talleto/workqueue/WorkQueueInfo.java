// Stand-in for the server core: the settings of one work queue (workers, name, conflicts guard).
package org.talleto.workqueue;

import lombok.Getter;

@Getter
public class WorkQueueInfo {
    private final int workers;
    private final String name;
    private final WorkQueueConflictsGuardProvider conflictsGuardProvider;

    public WorkQueueInfo(int workers, String name, WorkQueueConflictsGuardProvider conflictsGuardProvider) {
        this.workers = workers;
        this.name = name;
        this.conflictsGuardProvider = conflictsGuardProvider;
    }
}
