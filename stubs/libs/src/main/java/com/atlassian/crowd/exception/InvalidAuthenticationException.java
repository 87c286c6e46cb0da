// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class InvalidAuthenticationException extends CrowdException {

    public InvalidAuthenticationException() {
        super();
    }

    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
