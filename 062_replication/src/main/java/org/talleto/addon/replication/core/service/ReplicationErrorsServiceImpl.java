package org.talleto.addon.replication.core.service;

import java.util.Collections;
import java.util.List;

import org.talleto.addon.replication.core.ReplicationErrorMessageBuilder;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.error.ReplicationErrorUtil;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.strategy.PushReplicationStrategy;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.storage.replication.errors.ReplicationErrorInfo;
import org.talleto.storage.replication.errors.ReplicationErrorsStorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to handle errors on replication. Recoverable errors of incremental push replication are kept in storage
 * together with their retry count, and removed once retried too many times.
 */
@Service
public class ReplicationErrorsServiceImpl implements ReplicationErrorsService {

    private static final Logger log = LoggerFactory.getLogger(ReplicationErrorsServiceImpl.class);

    private final ReplicationErrorsStorageService storageService;

    @Autowired
    public ReplicationErrorsServiceImpl(ReplicationErrorsStorageService storageService) {
        this.storageService = storageService;
    }

    @Override
    public void handleError(int statusCode, PushOperationContext operationContext, String replicationKey,
            PushReplicationStrategy strategy) {
        ReplicationTaskInfo replicationTaskInfo = operationContext.getReplicationTaskInfo();
        log.debug("Attempting to handle replication http error '{}' for: '{}' using strategy: '{}'",
                statusCode, operationContext, strategy);
        if (shouldHandleError(strategy, statusCode, replicationTaskInfo.getTaskType())) {
            log.debug("Found recoverable incremental replication http error '{}' for '{}'", statusCode, replicationTaskInfo.getTaskPath());

            String errorMsg = ReplicationErrorMessageBuilder.create()
                    .statusCode(statusCode)
                    .replicationKey(replicationKey)
                    .eventPath(replicationTaskInfo.getTaskPath())
                    .eventType(replicationTaskInfo.getTaskType())
                    .build();

            handleRecoverableError(replicationTaskInfo.getTaskTime(), replicationTaskInfo.getTaskType(),
                    replicationTaskInfo.getTaskPath(), replicationKey, errorMsg, false);
        } else if (shouldDeleteError(statusCode, strategy, replicationTaskInfo)) {
            delete(replicationTaskInfo.getTaskType(), replicationTaskInfo.getTaskPath(), replicationKey);
        }
    }

    /**
     * If event is no longer recoverable erase it from the queue
     */
    private boolean shouldDeleteError(int statusCode, PushReplicationStrategy strategy,
            ReplicationTaskInfo replicationTaskInfo) {
        return isErrorHandlingEnabled() &&
                strategy == PushReplicationStrategy.INCREMENTAL &&
                !ReplicationErrorUtil.isRecoverableError(statusCode, replicationTaskInfo.getTaskType());
    }

    @Override
    public void handleError(Exception exception, PushOperationContext operationContext, String replicationKey,
            PushReplicationStrategy pushStrategy) {
        ReplicationTaskInfo replicationTaskInfo = operationContext.getReplicationTaskInfo();
        log.debug("Attempting to handle replication exception error '{}' for: '{}' using strategy: '{}'",
                exception.getClass().getName(), replicationTaskInfo.getTaskPath(), pushStrategy);
        if (shouldHandleError(pushStrategy, exception, replicationTaskInfo.getTaskType())) {
            log.debug("Found recoverable exception error for '{}'", replicationTaskInfo.getTaskPath());
            String errorMsg = ReplicationErrorMessageBuilder.create()
                    .exception(exception)
                    .replicationKey(replicationKey)
                    .eventPath(replicationTaskInfo.getTaskPath())
                    .eventType(replicationTaskInfo.getTaskType())
                    .build();
            handleRecoverableError(replicationTaskInfo.getTaskTime(), replicationTaskInfo.getTaskType(),
                    replicationTaskInfo.getTaskPath(), replicationKey, errorMsg, false);
        }
    }

    @Override
    public void handleDependencyOfError(ReplicationTaskInfo primaryError, ReplicationTaskInfo dependentError,
            String replicationKey, PushReplicationStrategy pushStrategy) {
        if (shouldHandleDependencyOfError(pushStrategy)) {
            String reason = "Dependency of preceding failure: '"
                    + primaryError.getTaskType() + ":" + primaryError.getTaskPath().toPath() + "'";
            log.debug("Found error that error for '{}'. {}", dependentError.getTaskPath(), reason);
            String errorMsg = ReplicationErrorMessageBuilder.create()
                    .addMessage(reason)
                    .replicationKey(replicationKey)
                    .eventPath(dependentError.getTaskPath())
                    .eventType(dependentError.getTaskType())
                    .build();
            handleRecoverableError(dependentError.getTaskTime(), dependentError.getTaskType(),
                    dependentError.getTaskPath(), replicationKey, errorMsg, true);
        }
    }


    @Override
    public boolean delete(ReplicationEventType taskType, RepoPath eventPath, String replicationKey) {
        log.debug("Attempting to delete {} {} {} from storage", taskType, eventPath, replicationKey);
        return storageService.delete(taskType, eventPath, replicationKey);
    }

    @Override
    public int deleteAllByKey(String replicationKey) {
        log.debug("Attempting to delete all errors with replication key: {}",replicationKey );
        return storageService.deleteAllByKey(replicationKey);
    }

    @Override
    public int deleteAllByKeyAndType(String replicationKey, ReplicationEventType taskType) {
        log.debug("Attempting to delete all errors of type {} with replication key: {}", taskType, replicationKey);
        return storageService.deleteAllByKeyAndType(replicationKey, taskType);
    }

    @Override
    public List<ReplicationErrorInfo> getErrors() {
        if (isErrorHandlingEnabled()) {
            return storageService.getErrors();
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<ReplicationErrorInfo> getErrorsByReplicationKey(String replicationKey) {
        if (isErrorHandlingEnabled()) {
            return storageService.getErrorsByReplicationKey(replicationKey);
        }
        return Collections.EMPTY_LIST;
    }


    /**
     * @param taskTime the time of the replication task that failed
     * @param taskType the event type that failed
     * @param taskPath the event path
     * @param replicationKey the replication key
     * @param errorMsg the error message
     * @param overrideUpdateRepeats true for dependency errors, whose repeats don't increment the error count
     */
    private void handleRecoverableError(long taskTime, ReplicationEventType taskType, RepoPath taskPath,
            String replicationKey, String errorMsg, boolean overrideUpdateRepeats) {
        ReplicationErrorInfo error = storageService.getError(taskType, taskPath, replicationKey);
        if (error == null) {
            queueNewError(taskTime, taskType, taskPath, replicationKey, errorMsg);
        } else {
            handleExistingError(taskType, taskPath, replicationKey, errorMsg, error, overrideUpdateRepeats);
        }
    }

    /**
     * Update the event error that is already in queue, or delete it if it was retried too many times
     *
     * @param taskType            the event type that failed
     * @param taskPath            the event path
     * @param replicationKey      the replication key
     * @param errorMsg            the error message
     * @param error               the existing error
     * @param overrideUpdateTimes true for dependency errors, whose repeats don't increment the error count
     */
    private void handleExistingError(ReplicationEventType taskType, RepoPath taskPath, String replicationKey,
            String errorMsg, ReplicationErrorInfo error, boolean overrideUpdateTimes) {
        if (error.getErrorCount() >= ConstantValues.replicationErrorQueueRetryCount.getInt()) {
            log.error("Error has been retried too many times ({}). Deleting error from queue {}",
                    error.getErrorCount(), error.getErrorMessage());

            boolean deleted = storageService.delete(taskType, taskPath, replicationKey);
            if (!deleted) {
                log.error("Failed to delete repeating error from the db: {} ", errorMsg);
            }
        } else {
            boolean incrementRetryCount = !overrideUpdateTimes;
            error = updateError(error, errorMsg, incrementRetryCount);
            log.debug("Updating existing error: {}", error);
            storageService.update(error);
        }
    }


    /**
     * Add to the database new error, that has first time occurred
     *
     * @param taskTime       the time of the replication task that failed
     * @param taskType       the event type that failed
     * @param taskPath       the event path
     * @param replicationKey the replication key
     * @param errorMsg       the error message
     */
    private void queueNewError(long taskTime, ReplicationEventType taskType, RepoPath taskPath, String replicationKey,
            String errorMsg) {
        ReplicationErrorInfo error = buildNewError(taskTime, taskType, taskPath, replicationKey, errorMsg);

        log.debug("Adding new error to queue: {}", error);
        storageService.add(error);
    }

    /**
     * @param strategy       the push replication strategy that we are working in
     * @param statusCode     the http error
     * @param failedTaskType the event type that failed (that is being checked as recoverable or not)
     * @return true if status is recoverable
     */
    private boolean shouldHandleError(PushReplicationStrategy strategy, int statusCode,
            ReplicationEventType failedTaskType) {
        if (shouldSkipErrorHandling(strategy)) {
            return false;
        }
        return ReplicationErrorUtil.isRecoverableError(statusCode, failedTaskType);
    }

    /**
     * @param exception      the exception caught during the replication operation
     * @param failedTaskType the failed event that caused the error
     * @return true if the exception is recoverable
     */
    private boolean shouldHandleError(PushReplicationStrategy strategy, Exception exception,
            ReplicationEventType failedTaskType) {
        if (shouldSkipErrorHandling(strategy)) {
            return false;
        }
        return ReplicationErrorUtil.isRecoverableError(exception, failedTaskType);
    }

    /**
     * Check if handling by dependencies is needed by the configured replication strategy
     */
    private boolean shouldHandleDependencyOfError(PushReplicationStrategy strategy) {
        return !shouldSkipErrorHandling(strategy);
    }

    /**
     * @return true if we should not deal with the error, as the replication strategy is not incremental or error
     *         handling is disabled
     */
    private boolean shouldSkipErrorHandling(PushReplicationStrategy strategy) {
        if (!isErrorHandlingEnabled()) {
            log.debug("Error handling is disabled.");
            return true;
        }

        boolean isIncremental = strategy == PushReplicationStrategy.INCREMENTAL;
        if (!isIncremental) {
            return true;
        }
        log.debug("Found incremental event.");
        return false;
    }

    /**
     * @return true if error handling is enabled
     */
    private boolean isErrorHandlingEnabled() {
        return ConstantValues.replicationErrorQueueEnabled.getBoolean();
    }

    /**
     * Return the given error updated with the information of the current error
     *
     * @param error             the error to update
     * @param errorMsg          the error message
     * @param incrementRetryCount regulates whether we should take into account repeats in the error count
     * @return the update error info with the new retry count, the new retries time and the error message
     */
    private ReplicationErrorInfo updateError(ReplicationErrorInfo error, String errorMsg, boolean incrementRetryCount) {
        int errorCount = error.getErrorCount();
        errorCount = incrementRetryCount ? errorCount + 1 : errorCount;
        long lastErrorTime = error.getLastErrorTime();
        lastErrorTime = incrementRetryCount ? System.currentTimeMillis() : lastErrorTime;
        return ReplicationErrorInfo.builder()
                .taskTime(error.getTaskTime())
                .taskPath(error.getTaskPath())
                .taskType(error.getTaskType())
                .replicationKey(error.getReplicationKey())
                .errorMessage(errorMsg)
                .lastErrorTime(lastErrorTime)
                .errorCount(errorCount)
                .build();
    }

    /**
     * @return new error info, setting the first error occurrence and the last occurrence to this time
     */
    private ReplicationErrorInfo buildNewError(long taskTime, ReplicationEventType taskType, RepoPath taskPath, String replicationKey,
            String errorMsg) {
        long currentTimeMillis = System.currentTimeMillis();
        return ReplicationErrorInfo.builder()
                .taskTime(taskTime)
                .taskType(taskType)
                .firstErrorTime(currentTimeMillis)
                .lastErrorTime(currentTimeMillis)
                .replicationKey(replicationKey)
                .errorMessage(errorMsg)
                .taskPath(taskPath)
                .errorCount(1) // first time
                .build();
    }
}
