// Stand-in for the server core: a replicator failure (answers 500 with the message).
package org.talleto.addon.common.replicator.exceptions;

import org.talleto.rest.common.exception.RestException;

public class ReplicatorException extends RestException {

    public ReplicatorException(String message) {
        super(message);
    }

    private String fileTransactionId;

    public ReplicatorException(String message, String fileTransactionId) {
        super(message);
        this.fileTransactionId = fileTransactionId;
    }

    /**
     * The replicator's id of the file transfer that failed; null when none was started.
     */
    public String getFileTransactionId() {
        return fileTransactionId;
    }
}
