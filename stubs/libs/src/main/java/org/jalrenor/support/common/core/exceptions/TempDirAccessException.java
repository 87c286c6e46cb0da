// Stand-in for the maker's support library: a temporary folder that could not be made.
package org.jalrenor.support.common.core.exceptions;

public class TempDirAccessException extends RuntimeException {
    public TempDirAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
