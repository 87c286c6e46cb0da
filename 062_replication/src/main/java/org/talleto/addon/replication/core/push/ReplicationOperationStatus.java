/*
 * A mutable flag that records whether a replication operation completed successfully; it starts
 * false.
 */
package org.talleto.addon.replication.core.push;

public class ReplicationOperationStatus {
    private boolean completedSuccessfully = false;

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }
}
