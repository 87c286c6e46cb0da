// Stand-in for the server core: a row of the jobs table.
package org.talleto.storage.db.fs.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.jobs.JobType;

@Data
@AllArgsConstructor
public class JobEntity {
    private long jobId;
    private JobType jobType;
    private JobStatus jobStatus;
    private java.time.Instant started;
    private java.time.Instant finished;
    private String additionalDetails;
}
