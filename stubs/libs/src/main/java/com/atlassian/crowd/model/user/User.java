// Stand-in for the Crowd client library (not on Maven Central): a user of the Crowd server.
package com.atlassian.crowd.model.user;

public class User {

    private String name;
    private String emailAddress;
    private boolean active;

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }
}
