package org.jalrenor.repomd.conan.exceptions;

/**
 * A conaninfo.txt that can't be read or parsed.
 */
public class ConanInfoException extends Exception {
    public ConanInfoException(String message) {
        super(message);
    }

    public ConanInfoException(Throwable cause) {
        super(cause);
    }
}
