// Stand-in for the server core: a job to schedule: its command, when it first runs, how often (an interval or a cron
// expression; once when started by hand), and its attributes.
package org.talleto.schedule;

import org.talleto.schedule.quartz.QuartzCommand;

public class TaskBase extends Task {

    private final long interval;
    private final long initialDelay;
    private String cronExp;
    private boolean manual;
    private String description;

    public TaskBase(Class<? extends QuartzCommand> type, long interval, long initialDelay) {
        super(type, initialDelay);
        this.interval = interval;
        this.initialDelay = initialDelay;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends QuartzCommand> getType() {
        return (Class<? extends QuartzCommand>) super.getType();
    }

    public long getInterval() {
        return interval;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    /**
     * The cron expression the task runs by, or null.
     */
    public String getCronExp() {
        return cronExp;
    }

    void setCronExp(String cronExp) {
        this.cronExp = cronExp;
    }

    /**
     * Whether the task runs once (started by hand).
     */
    public boolean isManual() {
        return manual;
    }

    void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
