// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class ObjectNotFoundException extends CrowdException {

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
