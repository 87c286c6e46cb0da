// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class ApplicationAccessDeniedException extends CrowdException {

    public ApplicationAccessDeniedException() {
        super();
    }

    public ApplicationAccessDeniedException(String message) {
        super(message);
    }
}
