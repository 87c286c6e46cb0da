// Stand-in for the server core: a repository refused to store or serve an item.
package org.talleto.api.repo.exception;

public class RepoRejectException extends Exception {

    public RepoRejectException(String message) {
        super(message);
    }

    public RepoRejectException(String message, Throwable cause) {
        super(message, cause);
    }
}
