// Stand-in for the server core: the jobs table, kept in memory (the latest jobs matching a query; ISO-8601 dates).
package org.talleto.storage.db.fs.service;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.jobs.JobType;
import org.talleto.addon.jobs.JobsQuery;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.fs.entity.JobEntity;

@Service
public class JobsServiceImpl implements JobsService {

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, JobEntity> jobs = new ConcurrentSkipListMap<>();

    @Override
    public long startNewJob(JobType type, String additionalDetails) {
        long id = ids.incrementAndGet();
        jobs.put(id, new JobEntity(id, type, JobStatus.RUNNING, Instant.now(), null, additionalDetails));
        return id;
    }

    @Override
    public JobEntity getJob(Long jobId) {
        return jobs.get(jobId);
    }

    @Override
    public List<JobEntity> getJobs(JobsQuery query) {
        Instant startedAfter = query.getStartedAfter() == null ? null : Instant.parse(query.getStartedAfter());
        Instant finishedBefore = query.getFinishedBefore() == null ? null : Instant.parse(query.getFinishedBefore());
        return jobs.values().stream()
                .filter(job -> query.getType() == null || query.getType() == job.getJobType())
                .filter(job -> query.getStatus() == null || query.getStatus() == job.getJobStatus())
                .filter(job -> startedAfter == null || job.getStarted().isAfter(startedAfter))
                .filter(job -> finishedBefore == null
                        || (job.getFinished() != null && job.getFinished().isBefore(finishedBefore)))
                .limit(ConstantValues.jobsTableFetchLimit.getInt())
                .collect(Collectors.toList());
    }

    @Override
    public void updateReplicationJobIsFinished(Long jobId, JobStatus status, String additionalDetails) {
        JobEntity job = jobs.get(jobId);
        if (job != null) {
            job.setJobStatus(status);
            job.setFinished(Instant.now());
            job.setAdditionalDetails(additionalDetails);
        }
    }
}
