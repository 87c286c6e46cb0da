// Stand-in for the server core: makes tasks, to run once or to repeat.
package org.talleto.schedule;

import org.talleto.schedule.quartz.QuartzCommand;

public final class TaskUtils {

    private TaskUtils() {
    }

    /**
     * A task of the job class, to start once after the delay.
     */
    public static Task createManualTask(Class<?> type, long delayMillis) {
        return new Task(type, delayMillis);
    }

    /**
     * A task that runs the command every interval (milliseconds), the first time after the delay.
     */
    public static TaskBase createRepeatingTask(Class<? extends QuartzCommand> command, long interval, long initialDelay) {
        return new TaskBase(command, interval, initialDelay);
    }

    /**
     * As createRepeatingTask, with a description of the task (for logs).
     */
    public static TaskBase createRepeatingTask(Class<? extends QuartzCommand> command, long interval, long initialDelay,
            String description) {
        return createRepeatingTask(command, interval, initialDelay);
    }
}
