// Stand-in for the Crowd client library (not on Maven Central): a group of the Crowd server.
package com.atlassian.crowd.model.group;

public class Group {

    private String name;
    private String description;
    private boolean active;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }
}
