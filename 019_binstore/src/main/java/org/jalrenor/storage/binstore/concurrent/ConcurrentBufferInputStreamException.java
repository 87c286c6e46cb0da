/*
 * Unchecked exception, so methods throwing it need not declare it in throws clauses.
 */
package org.jalrenor.storage.binstore.concurrent;

/**
 * Exception thrown by the ConcurrentBufferInputStream.
 *
 */
public class ConcurrentBufferInputStreamException extends RuntimeException {
    /**
     * Keeps e as the cause, so its stack trace prints beneath this one.
     */
    public ConcurrentBufferInputStreamException(String msg, Exception e) {
        super(msg, e);
    }
}
