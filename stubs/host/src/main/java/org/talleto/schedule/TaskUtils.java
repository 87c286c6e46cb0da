// Stand-in for the server core: makes tasks.
package org.talleto.schedule;

public final class TaskUtils {

    private TaskUtils() {
    }

    /**
     * A task of the job class, to start once after the delay.
     */
    public static Task createManualTask(Class<?> type, long delayMillis) {
        return new Task(type, delayMillis);
    }
}
