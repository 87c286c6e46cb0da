// Stand-in for the server core: the scheduler of the server's background jobs.
package org.talleto.schedule;

import java.util.Set;

import org.talleto.common.MutableStatusHolder;

public interface TaskService {

    /**
     * Runs the job every period, the first time after the delay.
     */
    void schedule(String name, Runnable job, long delayMillis, long periodMillis);

    Set<String> getScheduledTaskNames();

    /**
     * Starts the task's job (a {@link Runnable} job class, made with its no-argument constructor) on the task
     * thread after the task's delay, or at once in the caller's thread when it waits; a scheduled command's task
     * (a {@link TaskBase}) is scheduled as {@link #startTask(TaskBase, boolean)} does.
     */
    void startTask(Task task, boolean waitForCompletion);

    /**
     * The started tasks that haven't finished (or, when scheduled, haven't been cancelled) and match the filter.
     */
    java.util.List<Task> getActiveTasks(java.util.function.Predicate<Task> filter);

    /**
     * Schedules the task's command (as the system user): once when started by hand, else by its cron expression or
     * its interval; the task's token.
     */
    String startTask(TaskBase task, boolean waitForRunning);

    /**
     * As {@link #startTask(TaskBase, boolean)}; a manual task runs once.
     */
    default String startTask(TaskBase task, boolean waitForRunning, boolean manual) {
        return startTask(task, waitForRunning);
    }

    /**
     * Cancels the task: it runs no more (a run under way finishes, or is interrupted when asked).
     */
    void cancelTask(String token, boolean wait);

    /**
     * As {@link #cancelTask}.
     */
    default void stopTask(String token, boolean wait) {
        cancelTask(token, wait);
    }

    /**
     * Cancels every active task that matches the filter.
     */
    default void cancelTasks(java.util.function.Predicate<Task> filter, boolean wait) {
        getActiveTasks(filter).forEach(task -> cancelTask(task.getToken(), wait));
    }

    /**
     * Adds an error to the status when a task of the job with the same key attribute values (the job's
     * {@link JobCommand#keyAttributes()}, in order) is running.
     */
    void checkCanStartManualTask(Class<?> type, MutableStatusHolder status, String... keyValues);

    /**
     * Whether the task of the current thread should stop (it was cancelled).
     */
    boolean pauseOrBreak();

    /**
     * Stops the repeating task of the job command (the run in progress ends first when asked to wait).
     */
    void cancelTasks(Class<?> type, boolean wait);
}
