/*
 * Parses and represents a pending action filename of the form checksum-timestamp-action. A valid
 * name splits into exactly three dash-separated parts, with a numeric timestamp and an action of
 * add or delete. isValid lets callers test a name without an exception, while the constructor
 * throws on a bad name. Actions are ordered by checksum, then timestamp, then action type, so the
 * last element of a sorted set for one checksum is its newest action.
 */
package org.talleto.addon.filestore.eventual.cluster;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represents actions for binaries pending to be added to or deleted from the eventual storage. Their filename is
 * derived from the binary checksum hash, action type and timestamp.<br/>
 * The filename format is as follows: <checksum>-<timestamp>-<action> for example:
 * 7e899a095bf7d5b20cdead9540d84ba6dc67d5a6-1544803083902-add
 */
public class EventualAction implements Comparable<EventualAction> {
    private static final Logger log = LoggerFactory.getLogger(EventualAction.class);

    private static final String ADD = "add";
    private static final String DELETE = "delete";

    private String filename;
    private String action;
    private String checksum;
    private long timestamp;

    /**
     * Throws IllegalArgumentException on a malformed name; for example 7e89...-1544803083902-add
     * gives checksum 7e89..., timestamp 1544803083902 and action add.
     */
    EventualAction(String filename) {
        String[] tokens = filename.split("-");
        validate(filename, tokens);
        this.filename = filename;
        this.checksum = tokens[0];
        this.timestamp = Long.parseLong(tokens[1]);
        this.action = tokens[2];
    }

    public static boolean isValid(String filename) {
        if (filename == null) {
            return false;
        }
        // Splitting on every dash means a checksum that contains a dash yields more than three
        // tokens and is rejected.
        String[] tokens = filename.split("-");
        try {
            validate(filename, tokens);
        } catch (IllegalArgumentException iae) {
            // Invalid names are logged at error level and reported as false rather than thrown.
            log.error("Filename is invalid: ", iae);
            return false;
        }
        return true;
    }

    private static void validate(String filename, String[] tokens) {
        if (tokens.length != 3) {
            throw new IllegalArgumentException("Unexpected filename: " + filename);
        }

        if (!StringUtils.isNumeric(tokens[1])) {
            throw new IllegalArgumentException("Unexpected action timestamp: " + filename);
        }

        if (!tokens[2].equals(ADD) && !tokens[2].equals(DELETE)) {
            throw new IllegalArgumentException("Unexpected action name: " + filename);
        }
    }

    public String getChecksum() {
        return checksum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAdd() {
        return action.equals(ADD);
    }

    public boolean isDelete() {
        // Any action other than add counts as delete; validation permits only these two.
        return !isAdd();
    }

    public String toFileName() {
        return filename;
    }

    @Override
    public int compareTo(@Nonnull EventualAction other) {
        // Compare checksum
        int i = checksum.compareTo(other.getChecksum());
        if (i != 0) { return i; }

        // Checksums are equal - Compare timestamp
        i = Long.compare(timestamp, other.getTimestamp());
        if (i != 0) { return i; }

        // Checksum and timestamp are equal - check for action
        if (action.equals(other.action)) { return 0; }
        // At equal checksum and timestamp, add sorts after delete, so an add recorded in the same
        // millisecond as a delete becomes the last, deciding action.
        if (action.equals(ADD)) { return 1; }

        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        EventualAction other = (EventualAction) o;
        return timestamp == other.timestamp &&
                Objects.equals(filename, other.filename) &&
                Objects.equals(action, other.action) &&
                Objects.equals(checksum, other.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filename, action, checksum, timestamp);
    }

    @Override
    public String toString() {
        return filename;
    }
}
