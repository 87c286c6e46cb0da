// Stand-in for the server core: makes tasks, to run once, to repeat, or by a cron expression.
package org.talleto.schedule;

import org.talleto.schedule.quartz.QuartzCommand;

public final class TaskUtils {

    private TaskUtils() {
    }

    /**
     * A task of the job class, to start once after the delay (a scheduled command's task when the class is one).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Task> T createManualTask(Class<?> type, long delayMillis) {
        if (QuartzCommand.class.isAssignableFrom(type)) {
            TaskBase task = new TaskBase((Class<? extends QuartzCommand>) type, 0, delayMillis);
            task.setManual(true);
            return (T) task;
        }
        return (T) new Task(type, delayMillis);
    }

    /**
     * A command's task to start once after the delay, with its description.
     */
    public static TaskBase createManualTask(Class<? extends QuartzCommand> command, long delayMillis,
            String description) {
        TaskBase task = createManualTask(command, delayMillis);
        task.setDescription(description);
        return task;
    }

    /**
     * A task that runs the command every interval (milliseconds), the first time after the delay.
     */
    public static TaskBase createRepeatingTask(Class<? extends QuartzCommand> command, long interval, long initialDelay) {
        return new TaskBase(command, interval, initialDelay);
    }

    /**
     * A task that runs the command at the times of the cron expression (Quartz syntax).
     */
    public static TaskBase createCronTask(Class<? extends QuartzCommand> command, String cronExp, String description) {
        TaskBase task = new TaskBase(command, 0, 0);
        task.setCronExp(cronExp);
        task.setDescription(description);
        return task;
    }

    public static TaskBase createCronTask(Class<? extends QuartzCommand> command, String cronExp) {
        return createCronTask(command, cronExp, null);
    }

    /**
     * As createRepeatingTask, with a description of the task (for logs).
     */
    public static TaskBase createRepeatingTask(Class<? extends QuartzCommand> command, long interval, long initialDelay,
            String description) {
        return createRepeatingTask(command, interval, initialDelay);
    }
}
