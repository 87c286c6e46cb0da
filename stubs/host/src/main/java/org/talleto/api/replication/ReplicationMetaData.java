// Stand-in for the server core: what a replication job replicates (type, strategy, source, path, target).
package org.talleto.api.replication;

import lombok.Data;

@Data
public class ReplicationMetaData {
    private String replicationType;
    private String replicationStrategy;
    private String sourceRepo;
    private String repoPath;
    private String targetUrl;
}
