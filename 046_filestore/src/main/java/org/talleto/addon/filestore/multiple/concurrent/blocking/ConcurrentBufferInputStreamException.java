package org.talleto.addon.filestore.multiple.concurrent.blocking;

/**
 * An exception to use in {@link ConcurrentBufferInputStream}
 */
public class ConcurrentBufferInputStreamException extends RuntimeException {
    /**
     * Unchecked, so stream methods can throw it without declaring it; keeps the cause.
     */
    public ConcurrentBufferInputStreamException(String message, Exception e) {
        super(message, e);
    }
}
