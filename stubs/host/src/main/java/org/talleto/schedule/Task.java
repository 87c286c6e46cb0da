// Stand-in for the server core: a background job to run once, of a job class (see TaskService.startTask).
package org.talleto.schedule;

public class Task extends TaskBase {
    private final Class<?> type;
    private final long delayMillis;

    public Task(Class<?> type, long delayMillis) {
        super(type, 0, delayMillis);
        this.type = type;
        this.delayMillis = delayMillis;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    public long getDelayMillis() {
        return delayMillis;
    }
}
