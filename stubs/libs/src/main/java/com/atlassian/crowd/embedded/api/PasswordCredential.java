// Stand-in for the Crowd client library (not on Maven Central): a password given to the Crowd server.
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
