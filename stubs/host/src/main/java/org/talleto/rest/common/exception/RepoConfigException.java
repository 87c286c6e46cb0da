// Stand-in for the server core: a repository configuration that is not valid.
package org.talleto.rest.common.exception;

public class RepoConfigException extends Exception {

    private final int statusCode;

    public RepoConfigException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
