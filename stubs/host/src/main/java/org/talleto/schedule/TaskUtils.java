// Stand-in for the server core: makes the tasks of scheduled jobs.
package org.talleto.schedule;

import org.talleto.schedule.quartz.QuartzCommand;

public abstract class TaskUtils {

    /**
     * A task that runs the command every interval (milliseconds), the first time after the delay.
     */
    public static TaskBase createRepeatingTask(Class<? extends QuartzCommand> command, long interval, long initialDelay) {
        return new TaskBase(command, interval, initialDelay);
    }
}
