// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class InactiveAccountException extends CrowdException {

    public InactiveAccountException() {
        super();
    }

    public InactiveAccountException(String message) {
        super(message);
    }
}
