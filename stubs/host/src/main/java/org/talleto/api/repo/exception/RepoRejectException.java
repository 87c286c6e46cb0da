// Stand-in for the server core: a repository refused to store or serve an item.
package org.talleto.api.repo.exception;

public class RepoRejectException extends Exception {

    /**
     * The HTTP status the refusal answers with.
     */
    public int getErrorCode() {
        return errorCode;
    }

    private int errorCode = 403;

    public RepoRejectException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public RepoRejectException(String message) {
        super(message);
    }

    public RepoRejectException(String message, Throwable cause) {
        super(message, cause);
    }
}
