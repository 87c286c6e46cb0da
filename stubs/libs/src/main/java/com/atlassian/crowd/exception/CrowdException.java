// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class CrowdException extends Exception {

    public CrowdException() {
        super();
    }

    public CrowdException(String message) {
        super(message);
    }
}
