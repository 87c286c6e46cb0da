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
     * Schedules the task's command (as the system user), named by its class.
     */
    void startTask(TaskBase task, boolean waitForRunning);
}
