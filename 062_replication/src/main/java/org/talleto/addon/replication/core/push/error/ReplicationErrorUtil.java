package org.talleto.addon.replication.core.push.error;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskErrorInfo;
import org.talleto.addon.replication.event.ReplicationEventType;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;

/**
 * Push replication errors utilities
 */
public abstract class ReplicationErrorUtil {
    /**
     * Only these four event types can be retried. An error for any other type is never
     * recoverable, whatever the status code.
     */
    private static final Set<ReplicationEventType> RECOVERABLE_TYPES = new HashSet<>(Lists.newArrayList(
            ReplicationEventType.PROPERTY_CHANGE, ReplicationEventType.DEPLOY, ReplicationEventType.DELETE,
            ReplicationEventType.MKDIR));

    /**
     * A 404 from the target makes the error non-recoverable, even when the event type is one that
     * can be retried.
     */
    private static final Set<Integer> NON_RECOVERABLE_CODES = new HashSet<>(Lists.newArrayList(404));

    private ReplicationErrorUtil() {
        // utils
    }

    /**
     * Check if http request replication error is should be recovered from.
     *
     * @param httpStatusCode for specific error type.
     */
    public static boolean isRecoverableError(int httpStatusCode, ReplicationEventType eventType) {
        // Both must hold. For example, a DEPLOY that fails with 500 is recoverable, but the same
        // DEPLOY failing with 404 is not.
        return isRecoverableType(eventType) && isRecoverableStatus(httpStatusCode);
    }

    private static boolean isRecoverableStatus(int statusCode) {
        return !NON_RECOVERABLE_CODES.contains(statusCode);
    }

    /**
     * Check if a non http request related type replication error is should be recovered from.
     *
     * @param exception for specific error type.
     */
    public static boolean isRecoverableError(Exception exception, ReplicationEventType eventType) {
        return isRecoverableType(eventType);
    }

    private static boolean isRecoverableType(ReplicationEventType eventType) {
        return RECOVERABLE_TYPES.contains(eventType);
    }

    @SuppressWarnings("RedundantIfStatement")
    public static boolean exponentialBackoffDelayRequired(ReplicationTaskErrorInfo error, long currentTime) {
        int errorCount = error.getErrorCount();
        // A first error (count 0 or 1) never delays, so the item may be retried at once.
        if (errorCount <= 1) {
            return false;
        }

        long lastErrorTime = error.getFirstErrorTime();
        long millisSinceLastError = currentTime - lastErrorTime;

        // The retry is held back while the elapsed time is below the backoff. For example, with 3
        // errors the wait is 60000 ms, so a retry 45 s after the recorded time is still delayed.
        if (millisSinceLastError < backoff(errorCount)) {
            return true;
        }

        return false;
    }

    /**
     * Backoff algorithm calculates to what point in time we should not retry a failed replication
     */
    @SuppressWarnings("SameParameterValue")
    static long backoff(int retryCount) {
        long backoffBase = TimeUnit.SECONDS.toMillis(30);
        long maxBackoff = TimeUnit.MINUTES.toMillis(64);

        if (retryCount <= 1) {
            return 0;
        }

        // First wait 30 seconds, then double wait time for every failure.
        // Max wait time will never exceed 64 minutes.
        long waitingTime = (long) (backoffBase * pow(2, max(0, retryCount - 2)));
        // Example waits: count 2 gives 30 s, 3 gives 60 s, 4 gives 120 s, and 9 gives 30 s * 128 =
        // 64 min. From 9 on the cap applies. For huge counts the double-to-long cast saturates
        // instead of wrapping, so the cap still holds.
        return min(waitingTime, maxBackoff);
    }
}
