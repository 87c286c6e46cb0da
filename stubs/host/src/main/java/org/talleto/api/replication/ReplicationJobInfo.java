// Stand-in for the server core: a replication job as the job list shows it.
package org.talleto.api.replication;

import lombok.Data;
import org.talleto.api.jobs.JobDetails;

@Data
public class ReplicationJobInfo {
    private JobDetails jobDetails;
    private ReplicationDetails replicationDetails;
}
