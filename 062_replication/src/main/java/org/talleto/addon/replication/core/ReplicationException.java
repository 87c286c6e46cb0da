/*
 * Unchecked exception for replication failures, built from a message or wrapping a cause.
 */
package org.talleto.addon.replication.core;

import javax.annotation.Nonnull;

public class ReplicationException extends RuntimeException {
    public ReplicationException(String msg) {
        super(msg);
    }

    public ReplicationException(@Nonnull Exception ex) {
        super(ex);
    }
}
