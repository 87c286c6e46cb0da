/*
 * Contract for tracking replication runs as jobs. A run is registered before it starts, each
 * artifact success or failure is reported against its job id, and a final status closes the job. A
 * query method lists recorded replication jobs filtered by dates, status, type, strategy, source
 * repo and target URL.
 */
package org.talleto.addon.replication.core.monitoring;

import java.util.List;

import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.ReplicationType;
import org.talleto.api.replication.ReplicationJobInfo;

public interface ReplicationMonitoringService {

    void monitorNewReplication(ReplicationBaseSettings replicationSettings);

    List<ReplicationJobInfo> getReplicationsJobs(String startDate,
            String endDate,
            JobStatus jobStatus,
            ReplicationType replicationType,
            ReplicationStrategy replicationStrategy,
            String sourceRepo,
            String targetURL);

    void updateArtifactReplicatedSuccessfully(Long replicationJobId, long bytesTransferred, long replicationTime);

    void updateArtifactFailedToReplicate(Long replicationJobId);

    void updateReplicationJobIsFinished(Long replicationJobID, JobStatus jobStatus);
}
