// Stand-in for the server core: the totals of a finished replication job.
package org.talleto.api.replication;

import lombok.Data;

@Data
public class ReplicationStatistics {
    private long replicatedArtifacts;
    private long artifactsFailedToReplicate;
    private long bytesTransferred;
    private long replicationDurationMillis;
}
