// Stand-in for the server core: a background job to run once, of a job class (see TaskService.startTask), with its
// attributes and the token that names it.
package org.talleto.schedule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Task {
    private final Class<?> type;
    private final long delayMillis;
    private final String token = UUID.randomUUID().toString();
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Task(Class<?> type, long delayMillis) {
        this.type = type;
        this.delayMillis = delayMillis;
    }

    public Class<?> getType() {
        return type;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    /**
     * The id of the task, to stop or cancel it by.
     */
    public String getToken() {
        return token;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
