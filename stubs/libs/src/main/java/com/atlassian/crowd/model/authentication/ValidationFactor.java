// Stand-in for the Crowd client library (not on Maven Central): a fact about the client that a Crowd SSO token is bound to.
package com.atlassian.crowd.model.authentication;

public class ValidationFactor {

    public static final String REMOTE_ADDRESS = "remote_address";

    private String name;
    private String value;

    public ValidationFactor() {
    }

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
