// Stand-in for the server core: counts a running replication job's replicated and failed artifacts and bytes.
package org.talleto.api.replication;

import java.util.concurrent.atomic.AtomicLong;

public class ReplicationStatisticsHelper {

    private final AtomicLong replicatedArtifacts = new AtomicLong();
    private final AtomicLong artifactsFailedToReplicate = new AtomicLong();
    private final AtomicLong bytesTransferred = new AtomicLong();
    private final AtomicLong replicationDurationMillis = new AtomicLong();

    public void incrementReplicatedArtifacts() {
        replicatedArtifacts.incrementAndGet();
    }

    public void incrementArtifactsFailedToReplicate() {
        artifactsFailedToReplicate.incrementAndGet();
    }

    public void incrementBytesTransferred(long bytes) {
        bytesTransferred.addAndGet(bytes);
    }

    public void incrementReplicationDurationMillis(long millis) {
        replicationDurationMillis.addAndGet(millis);
    }

    public ReplicationStatistics calc() {
        ReplicationStatistics statistics = new ReplicationStatistics();
        statistics.setReplicatedArtifacts(replicatedArtifacts.get());
        statistics.setArtifactsFailedToReplicate(artifactsFailedToReplicate.get());
        statistics.setBytesTransferred(bytesTransferred.get());
        statistics.setReplicationDurationMillis(replicationDurationMillis.get());
        return statistics;
    }
}
