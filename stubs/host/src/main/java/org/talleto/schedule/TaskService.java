// Stand-in for the server core: the scheduler of the server's background jobs.
package org.talleto.schedule;

import java.util.Set;

public interface TaskService {

    /**
     * Runs the job every period, the first time after the delay.
     */
    void schedule(String name, Runnable job, long delayMillis, long periodMillis);

    Set<String> getScheduledTaskNames();

    /**
     * Starts the task's job (a {@link Runnable} job class, made with its no-argument constructor) on the task
     * thread after the task's delay, or at once in the caller's thread when it waits.
     */
    void startTask(Task task, boolean waitForCompletion);

    /**
     * The started tasks that haven't finished and match the filter.
     */
    java.util.List<Task> getActiveTasks(java.util.function.Predicate<Task> filter);

    /**
     * Schedules the task's command (as the system user), named by its class.
     */
    void startTask(TaskBase task, boolean waitForRunning);

    /**
     * Stops the repeating task of the job command (the run in progress ends first when asked to wait).
     */
    void cancelTasks(Class<?> type, boolean wait);
}
