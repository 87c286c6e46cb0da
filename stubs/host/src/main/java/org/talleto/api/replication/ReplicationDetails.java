// Stand-in for the server core: a replication job's metadata and statistics (kept as JSON with the job).
package org.talleto.api.replication;

import lombok.Data;

@Data
public class ReplicationDetails {
    private ReplicationMetaData replicationMetaData;
    private ReplicationStatistics replicationStatistics;
}
