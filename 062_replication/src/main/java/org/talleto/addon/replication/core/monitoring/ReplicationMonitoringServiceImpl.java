/*
 * Keeps per-job replication statistics in memory and persists them to the jobs store.
 * monitorNewReplication builds JSON details for a new job, starts it through JobsService, writes
 * the id back to the settings and registers a statistics helper under that id. The two update
 * methods add to that helper, and updateReplicationJobIsFinished computes the totals, merges them
 * into the stored JSON, saves the final status and drops the helper. getReplicationsJobs fetches
 * replication jobs by date and status from the store, then parses each job's JSON details and
 * filters on them in memory.
 */
package org.talleto.addon.replication.core.monitoring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.jobs.JobStatus;
import org.talleto.addon.jobs.JobType;
import org.talleto.addon.jobs.JobsQuery;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.ReplicationStrategy;
import org.talleto.addon.replication.ReplicationType;
import org.talleto.api.jobs.JobDetails;
import org.talleto.api.replication.ReplicationDetails;
import org.talleto.api.replication.ReplicationJobInfo;
import org.talleto.api.replication.ReplicationMetaData;
import org.talleto.api.replication.ReplicationStatistics;
import org.talleto.api.replication.ReplicationStatisticsHelper;
import org.talleto.common.ConstantValues;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.storage.db.fs.entity.JobEntity;
import org.talleto.storage.db.fs.service.JobsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReplicationMonitoringServiceImpl implements ReplicationMonitoringService {

    private static final Logger log = LoggerFactory.getLogger(ReplicationMonitoringServiceImpl.class);
    /**
     * Maps a job id to its running statistics. An entry exists from monitorNewReplication until
     * updateReplicationJobIsFinished, and the update methods require an entry for the id they
     * receive.
     */
    private Map<Long, ReplicationStatisticsHelper> jobStatisticsHelpers;

    private JobsService jobsService;
    private ObjectMapper objectMapper;

    @Autowired
    public ReplicationMonitoringServiceImpl(JobsService jobsService) {
        this.jobsService = jobsService;
        // One mapper serves all JSON reads and writes of the replication details.
        this.objectMapper = new ObjectMapper();
        // A concurrent map, because statistics are updated from replication threads while other
        // calls add and remove jobs.
        this.jobStatisticsHelpers = new ConcurrentHashMap<>();
    }

    @Override
    public void monitorNewReplication(ReplicationBaseSettings settings) {
        ReplicationMetaData replicationMetaData = new ReplicationMetaData();
        replicationMetaData.setSourceRepo(settings.getRepoPath().getRepoKey());
        replicationMetaData.setRepoPath(settings.getRepoPath().toPath());
        replicationMetaData.setTargetUrl(settings.getUrl());

        // Event-based replication gets no job and no statistics helper, and no job id is assigned
        // to its settings here.
        if(settings.getReplicationStrategy().equals(ReplicationStrategy.EVENT_BASED)){
            log.debug("Artifactory does not monitor Event based replication");
            return;
        }
        replicationMetaData.setReplicationStrategy(settings.getReplicationStrategy().toString());

        // Only PushReplicationSettings counts as push; any other settings type is recorded as
        // pull.
        if (settings instanceof PushReplicationSettings) {
            replicationMetaData.setReplicationType(ReplicationType.PUSH.toString());
        } else {
            replicationMetaData.setReplicationType(ReplicationType.PULL.toString());
        }

        ReplicationDetails replicationDetails = new ReplicationDetails();
        replicationDetails.setReplicationMetaData(replicationMetaData);

        // Stays null if serialization fails, and the method then carries on with that null.
        String detailsBlob = null;
        try {
            detailsBlob = objectMapper.writeValueAsString(replicationDetails);
        } catch (JsonProcessingException e) {
            String error = String.format("Failed to parse replication job details %s. Aborting monitoring of new " +
                    "replication job", replicationDetails);
            log.error(error, e);
        }

        // Runs even after a serialization failure, in which case the job is started with null
        // details.
        long jobId = jobsService.startNewJob(JobType.REPLICATION, detailsBlob);
        log.debug("Starting to monitor new {} {} replication job {} from {} to {}",
                replicationMetaData.getReplicationType(),
                replicationMetaData.getReplicationStrategy(),
                jobId, replicationMetaData.getSourceRepo(), replicationMetaData.getTargetUrl());

        // The id is stored on the settings so that later update calls for this replication can
        // pass it back.
        settings.setReplicationJobID(jobId);
        // The helper is registered only after the job exists in the store; a repeated id replaces
        // the earlier helper.
        jobStatisticsHelpers.put(jobId, new ReplicationStatisticsHelper());
    }

    @Override
    public List<ReplicationJobInfo> getReplicationsJobs(String startedAfter,
            String finishedBefore,
            JobStatus jobStatus,
            ReplicationType replicationType,
            ReplicationStrategy replicationStrategy,
            String sourceRepo,
            String targetURL) throws BadRequestException {

        // The guard avoids building the filter map when debug logging is off.
        if (log.isDebugEnabled()) {
            logReplicationJobsQuery(startedAfter, finishedBefore, jobStatus, replicationType, replicationStrategy,
                    sourceRepo);
        }

        // Only the date range, job type and status go to the store; type, strategy, source repo
        // and target URL are filtered afterwards in memory from the parsed details.
        List<JobEntity> jobEntities = jobsService.getJobs(
                new JobsQuery.JobQueryBuilder()
                        .startedAfter(startedAfter)
                        .finishedBefore(finishedBefore)
                        .type(JobType.REPLICATION)
                        .status(jobStatus).build());

        // Rejects the query when the row count reaches the configured fetch limit. For example, a
        // limit of 500 and 500 returned rows throws BadRequestException, even if the in-memory
        // filters would have reduced the list.
        if (jobEntities.size() >= ConstantValues.jobsTableFetchLimit.getInt()) {
            throw new BadRequestException("Too many results, please refine your search");
        }

        // Each filter applies only when its argument is given: null enums and blank strings (null,
        // empty or whitespace) select the pass-all predicate.
        return jobEntities.stream().map(this::jobEntityToReplicationInfo)
                .filter((replicationType != null) ? replicationTypeFilter(replicationType) : emptyFilter())
                .filter((replicationStrategy != null) ? replicationStrategyFilter(replicationStrategy) : emptyFilter())
                .filter((StringUtils.isNotBlank(sourceRepo)) ? sourceRepoFilter(sourceRepo) : emptyFilter())
                .filter((StringUtils.isNotBlank(targetURL)) ? targetUrlFilter(targetURL) : emptyFilter())
                .collect(Collectors.toList());
    }

    @Override
    public void updateArtifactReplicatedSuccessfully(Long jobId, long bytesTransferred, long replicationDurationMillis) {
        // A null id means the replication is not monitored, so nothing is counted.
        if(jobId == null){
            log.debug("Replication thread is not related to any replication job (probably because it's triggered by " +
                    "event-based replication)");
            return;
        }

        log.debug("Replication thread {} finished successfully with {} bytes transferred and took {} milliseconds. " +
                "Updating job {}", Thread.currentThread().getName(), bytesTransferred, replicationDurationMillis, jobId);

        // Adds one artifact, its bytes and its duration to the job's running totals.
        ReplicationStatisticsHelper statisticsHelper = jobStatisticsHelpers.get(jobId);
        statisticsHelper.incrementReplicatedArtifacts();
        statisticsHelper.incrementBytesTransferred(bytesTransferred);
        statisticsHelper.incrementReplicationDurationMillis(replicationDurationMillis);
    }

    @Override
    public void updateArtifactFailedToReplicate(Long jobId) {
        if(jobId == null){
            log.debug("Replication thread is not related to any replication job (probably because it's triggered by " +
                    "event-based replication)");
            return;
        }

        log.debug("Replication thread {} Failed to replicate. Updating job {}", Thread.currentThread().getName(),
                jobId);

        // Only the failure count changes; bytes and duration stay untouched for failed artifacts.
        ReplicationStatisticsHelper statisticsHelper = jobStatisticsHelpers.get(jobId);
        statisticsHelper.incrementArtifactsFailedToReplicate();
    }

    @Override
    public void updateReplicationJobIsFinished(Long jobId, JobStatus newJobStatus) {
        // A null id means no job was started for this replication, so there is nothing to persist.
        if(jobId == null){
            log.debug("Replication is not monitored");
            return;
        }

        log.debug("Replication job {} is now finished with status {}. Persisting statistics to db", jobId, newJobStatus);
        // Totals are computed from the in-memory helper, which must still be registered for this
        // id.
        ReplicationStatistics finalStatistics = jobStatisticsHelpers.get(jobId).calc();
        JobEntity currentJobFromDB = jobsService.getJob(jobId);
        if(currentJobFromDB == null){
            log.error("Cannot find job to update {}", jobId);
            return;
        }

        // Kept so that a failed parse or write stores the previous details unchanged instead of
        // losing them.
        String oldDetails = currentJobFromDB.getAdditionalDetails();
        String finalReplicationDetails;
        try {
            // Reading the stored JSON back keeps the metadata written at start, and only the
            // statistics are added to it.
            ReplicationDetails replicationDetails = objectMapper.readValue(currentJobFromDB.getAdditionalDetails(),
                    ReplicationDetails.class);
            replicationDetails.setReplicationStatistics(finalStatistics);
            finalReplicationDetails = objectMapper.writeValueAsString(replicationDetails);
        } catch (IOException e) {
            log.error("Failed to update replication job with additional details", e);
            finalReplicationDetails = oldDetails;
        }

        // The status and details are persisted before the helper is removed, so later updates for
        // this id find no helper.
        jobsService.updateReplicationJobIsFinished(jobId, newJobStatus, finalReplicationDetails);
        jobStatisticsHelpers.remove(jobId);
    }

    /**
     * Compares against the enum's toString, which is the form monitorNewReplication stored; the
     * match is exact and case-sensitive.
     */
    private Predicate<ReplicationJobInfo> replicationTypeFilter(ReplicationType replicationType) {
        return replication -> {
            String jobReplicationType = replication.getReplicationDetails().getReplicationMetaData()
                    .getReplicationType();
            return jobReplicationType.equals(replicationType.toString());
        };
    }

    /**
     * Same exact string match as the type filter, applied to the stored strategy.
     */
    private Predicate<ReplicationJobInfo> replicationStrategyFilter(ReplicationStrategy replicationStrategy) {
        return replication -> {
            String jobReplicationType = replication.getReplicationDetails().getReplicationMetaData()
                    .getReplicationStrategy();
            return jobReplicationType.equals(replicationStrategy.toString());
        };
    }

    /**
     * Exact equality, so a job with a null stored target URL never matches.
     */
    private Predicate<ReplicationJobInfo> targetUrlFilter(String targetUrl) {
        return replication -> targetUrl.equals(replication.getReplicationDetails().getReplicationMetaData()
                .getTargetUrl());
    }

    /**
     * Exact equality on the stored repo key; a null stored value never matches.
     */
    private Predicate<ReplicationJobInfo> sourceRepoFilter(String sourceRepo) {
        return replication -> sourceRepo.equals(replication.getReplicationDetails().getReplicationMetaData()
                .getSourceRepo());
    }

    /**
     * Lets every job through, standing in for a filter whose argument was not supplied.
     */
    private Predicate<ReplicationJobInfo> emptyFilter() {
        return replication -> true;
    }

    /**
     * Job-level fields are filled first, then the replication details parsed from the stored JSON.
     */
    private ReplicationJobInfo jobEntityToReplicationInfo(JobEntity jobEntity) {
        ReplicationJobInfo replicationJobInfo = new ReplicationJobInfo();
        populateJobDetails(replicationJobInfo, jobEntity);
        populateReplicationDetails(replicationJobInfo, jobEntity);
        return replicationJobInfo;
    }

    private void populateReplicationDetails(ReplicationJobInfo replicationJobInfo, JobEntity jobEntity) {
        String additionalDetails = jobEntity.getAdditionalDetails();
        ReplicationDetails replicationDetails = null;
        try {
            // On a parse error the details stay null, and the error is logged with the raw text.
            replicationDetails = objectMapper.readValue(additionalDetails, ReplicationDetails.class);
        } catch (IOException e) {
            String error = String.format("Failed to parse replication datails %s", additionalDetails);
            log.error(error, e);
        }
        replicationJobInfo.setReplicationDetails(replicationDetails);
    }

    /**
     * Each field is copied only when present. The start time fills startedAfter and the finish
     * time fills finishedBefore, all as toString values.
     */
    private void populateJobDetails(ReplicationJobInfo replicationJobInfo, JobEntity jobEntity) {
        JobDetails.JobDetailsBuilder jobBuilder = JobDetails.builder();
        if (jobEntity.getStarted() != null) {
            jobBuilder.startedAfter(jobEntity.getStarted().toString());
        }
        if (jobEntity.getFinished() != null) {
            jobBuilder.finishedBefore(jobEntity.getFinished().toString());
        }
        if (jobEntity.getJobStatus() != null) {
            jobBuilder.jobStatus(jobEntity.getJobStatus().toString());
        }
        if (jobEntity.getJobType() != null) {
            jobBuilder.jobType(jobEntity.getJobType().toString());
        }
        replicationJobInfo.setJobDetails(jobBuilder.build());
    }

    /**
     * Only non-null arguments appear in the logged map; the target URL is not passed in, so it is
     * never logged.
     */
    private void logReplicationJobsQuery(String startedAfter,
            String finishedBefore,
            JobStatus jobStatus,
            ReplicationType replicationType,
            ReplicationStrategy replicationStrategy,
            String sourceRepo) {
        Map<String, String> requestFilters = new HashMap<>();
        if (startedAfter != null) {
            requestFilters.put("startedAfter", startedAfter);
        }
        if (finishedBefore != null) {
            requestFilters.put("finishedBefore", finishedBefore);
        }
        if (jobStatus != null) {
            requestFilters.put("jobStatus", jobStatus.toString());
        }
        if (replicationType != null) {
            requestFilters.put("replicationType", replicationType.toString());
        }
        if (replicationStrategy != null) {
            requestFilters.put("replicationStrategy", replicationStrategy.toString());
        }
        if (sourceRepo != null) {
            requestFilters.put("sourceRepo", sourceRepo);
        }
        log.debug("query replication jobs with filters {}", requestFilters.toString());
    }
}
