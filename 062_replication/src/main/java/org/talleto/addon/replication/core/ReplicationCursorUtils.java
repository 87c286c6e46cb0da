/*
 * Builds persistent cursor names as "incremental.replication." plus the replication key from the
 * repo key and remote URL, plus one of the three suffixes, so each replication gets separate
 * stats, events and start cursors.
 */
package org.talleto.addon.replication.core;

import org.talleto.util.IdUtils;

public class ReplicationCursorUtils {

    public static final String REPLICATION_STATS_PROGRESS_SUFFIX = ".stats";
    public static final String REPLICATION_EVENT_PROGRESS_SUFFIX = ".events";
    public static final String REPLICATION_EVENT_START_SUFFIX = ".start";

    private ReplicationCursorUtils() {

    }

    public static String getCursorName(String repoKey, String remoteUrl, String suffix) {
        return "incremental.replication." + IdUtils.createReplicationKey(repoKey, remoteUrl) + suffix;
    }
}
