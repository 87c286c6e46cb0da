/*
 * An unchecked exception that carries only a message, so methods need not declare it.
 */
package org.talleto.addon.replication.core;

public class StopReplicationException extends RuntimeException {
    public StopReplicationException(String message) {
        super(message);
    }
}
