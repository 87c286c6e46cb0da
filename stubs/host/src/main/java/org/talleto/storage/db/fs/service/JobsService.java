// Stand-in for the server core: the jobs table.
package org.talleto.storage.db.fs.service;

import java.util.List;

import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.jobs.JobType;
import org.talleto.addon.jobs.JobsQuery;
import org.talleto.storage.db.fs.entity.JobEntity;

public interface JobsService {

    /**
     * Records a running job; its id.
     */
    long startNewJob(JobType type, String additionalDetails);

    JobEntity getJob(Long jobId);

    List<JobEntity> getJobs(JobsQuery query);

    void updateReplicationJobIsFinished(Long jobId, JobStatus status, String additionalDetails);
}
