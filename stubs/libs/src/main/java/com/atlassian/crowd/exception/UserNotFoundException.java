// Stand-in for the Crowd client library (not on Maven Central): a failure the Crowd server reports.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends ObjectNotFoundException {

    public UserNotFoundException() {
        super();
    }

    public UserNotFoundException(String message) {
        super(message);
    }
}
