// Stand-in for the maker's common library: the failure of one attempt of a retried task.
package org.jalrenor.common;

public class RetryException extends Exception {

    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
