// Stand-in for the server core: a failure about a repository, unchecked.
package org.talleto.sapi.common;

public class RepositoryRuntimeException extends RuntimeException {

    public RepositoryRuntimeException(Throwable cause) {
        super(cause);
    }

    public RepositoryRuntimeException(String message) {
        super(message);
    }

    public RepositoryRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
