// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class ExpiredCredentialException extends CrowdException {

    public ExpiredCredentialException() {
        super();
    }

    public ExpiredCredentialException(String message) {
        super(message);
    }
}
