// Stand-in for the server core: a job to schedule: its command, when it first runs, how often, and its attributes.
package org.talleto.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.schedule.quartz.QuartzCommand;

public class TaskBase {

    private final Class<?> type;
    private final long interval;
    private final long initialDelay;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * A QuartzCommand's class, or any job class for a task run once (see Task).
     */
    public TaskBase(Class<?> type, long interval, long initialDelay) {
        this.type = type;
        this.interval = interval;
        this.initialDelay = initialDelay;
    }

    public Class<?> getType() {
        return type;
    }

    public long getInterval() {
        return interval;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
