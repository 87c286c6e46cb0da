// Stand-in for the server core: a failure of the stored items' file system.
package org.talleto.storage.fs;

public class VfsException extends RuntimeException {

    public VfsException(String message) {
        super(message);
    }

    public VfsException(String message, Throwable cause) {
        super(message, cause);
    }
}
