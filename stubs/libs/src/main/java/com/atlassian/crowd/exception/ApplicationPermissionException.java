// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class ApplicationPermissionException extends Exception {

    public ApplicationPermissionException() {
        super();
    }

    public ApplicationPermissionException(String message) {
        super(message);
    }
}
