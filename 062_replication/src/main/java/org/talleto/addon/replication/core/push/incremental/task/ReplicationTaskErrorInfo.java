package org.talleto.addon.replication.core.push.incremental.task;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.storage.replication.errors.ReplicationErrorInfo;

/**
 * Replication task info created from a replication error, carrying the error count and first error time.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class ReplicationTaskErrorInfo extends ReplicationTaskInfo {

    private final int errorCount;
    private final long firstErrorTime;

    /**
     * The super constructor marks this as an error task. The count and first error time come from
     * the stored error.
     */
    public ReplicationTaskErrorInfo(ReplicationErrorInfo errorInfo) {
        super(errorInfo);
        this.errorCount = errorInfo.getErrorCount();
        this.firstErrorTime = errorInfo.getFirstErrorTime();
    }

    /**
     * This delegates to the superclass, so errorCount and firstErrorTime do not appear in the
     * output.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
