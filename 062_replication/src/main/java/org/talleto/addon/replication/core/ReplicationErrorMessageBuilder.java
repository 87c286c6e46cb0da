/*
 * Assembles one line of replication error text from fluent setters, demanding exactly one reason
 * source plus the event's type, path and replication key. build validates first, then writes
 * "ReplicationError:{...}" with those fields, the reason and any details that are not blank, and
 * cuts the text when its estimated size passes the byte limit.
 */
package org.talleto.addon.replication.core;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationErrorMessageBuilder {
    private static final Logger log = LoggerFactory.getLogger(ReplicationErrorMessageBuilder.class);

    //The max error message size in bytes
    static final int MAX_MESSAGE_SIZE_BYTES = 4000;

    /**
     * Exactly one of these three may be set; constructReason turns whichever it is into the
     * "reason" part.
     */
    private Integer statusCode;
    private Exception exception;
    private String message;

    private ReplicationEventType eventType;
    private RepoPath eventPath;
    private String replicationKey;
    private String additionalDetails;

    private ReplicationErrorMessageBuilder() {
    }

    public static ReplicationErrorMessageBuilder create() {
        return new ReplicationErrorMessageBuilder();
    }

    public ReplicationErrorMessageBuilder statusCode(Integer statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ReplicationErrorMessageBuilder exception(Exception exception) {
        this.exception = exception;
        return this;
    }

    public ReplicationErrorMessageBuilder eventType(ReplicationEventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public ReplicationErrorMessageBuilder eventPath(RepoPath eventPath) {
        this.eventPath = eventPath;
        return this;
    }

    public ReplicationErrorMessageBuilder replicationKey(String replicationKey) {
        this.replicationKey = replicationKey;
        return this;
    }

    public ReplicationErrorMessageBuilder additionalDetails(String additionalDetails) {
        this.additionalDetails = additionalDetails;
        return this;
    }

    public ReplicationErrorMessageBuilder addMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Validation runs first, so eventPath is known to be non-null when toPath() is called below.
     */
    public String build() {
        validateArgs();
        StringBuilder sb = new StringBuilder("ReplicationError:{")
                .append("replicationType: ").append(eventType).append(", ")
                .append("replicationKey: ").append(replicationKey).append(", ")
                .append("eventPath: ").append(eventPath.toPath()).append(", ")
                .append("reason: ").append(constructReason())
                .append(StringUtils.isBlank(additionalDetails) ? "}" : ", additionalDetails: " + additionalDetails + "}");
        validateAndNormalizeResult(sb);
        return sb.toString();
    }

    private void validateAndNormalizeResult(StringBuilder sb) {
        int numOfChars = sb.length();
        // Size is estimated as 2 bytes per char
        int sizeInBytes = numOfChars * 2;
        if (sizeInBytes > MAX_MESSAGE_SIZE_BYTES) {
            log.warn("Replication Error message too long ({} bytes) for error:[type[{}],repoPath[{}],replicationKey[{}]]. trimming and saving...", sizeInBytes, eventType, eventPath, replicationKey);
            // Keeps the first 1999 chars, an estimate of 3998 bytes, under the 4000 limit; e.g.
            // 2500 chars (5000 bytes) shrink to 1999, losing the closing brace, while exactly 2000
            // chars (4000 bytes) are kept whole.
            sb.delete(1999, sb.length());
        }
    }

    private String constructReason() {
        // Checked in the order status code, exception, message; e.g. status 503 gives "http
        // (503)".
        if (statusCode != null) {
            return "http (" + statusCode + ")";
        }
        if (exception != null) {
            return "(" + exception.getClass() + ": " + exception.getMessage() + ")";
        }
        return StringUtils.isNotBlank(message) ? message : "UNKNOWN";
    }

    private void validateArgs() {
        // Fails when no source is set, counting a blank message as unset.
        if (statusCode == null && exception == null && StringUtils.isBlank(message)) {
            throw new IllegalArgumentException("Error message must contain either exception, http error code or error reason");
        }
        // Counts non-null values, not non-blank ones, so a status code together with an empty
        // message string is rejected too.
        if (Stream.of(new Serializable[]{statusCode, exception, message}).filter(Objects::nonNull).count() > 1) {
            throw new IllegalArgumentException("Error message can contain either exception, http error code or error reason");
        }
        // Key, path and type are all required, and each missing one throws
        // IllegalArgumentException with its own message.
        if (replicationKey == null) {
            throw new IllegalArgumentException("Error message must contain replication key");
        }
        if (eventPath == null) {
            throw new IllegalArgumentException("Error message contain event path");
        }
        if (eventType == null) {
            throw new IllegalArgumentException("Error message contain event type");
        }
    }
}
