// Stand-in for the server core: a background job to run once, of a job class (see TaskService.startTask).
package org.talleto.schedule;

public class Task {
    private final Class<?> type;
    private final long delayMillis;

    public Task(Class<?> type, long delayMillis) {
        this.type = type;
        this.delayMillis = delayMillis;
    }

    public Class<?> getType() {
        return type;
    }

    public long getDelayMillis() {
        return delayMillis;
    }
}
