// Stand-in for the server core: a task queued in the database (its type, context and when it was queued).
package org.talleto.storage.task;

public class TaskInfo {
    private final String taskType;
    private final String taskContext;
    private final long created;

    public TaskInfo(String taskType, String taskContext, long created) {
        this.taskType = taskType;
        this.taskContext = taskContext;
        this.created = created;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getTaskContext() {
        return taskContext;
    }

    public long getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return taskType + ":" + taskContext;
    }
}
