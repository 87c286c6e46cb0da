// Stand-in for the server core: ids.
package org.talleto.util;

public final class IdUtils {

    private IdUtils() {
    }

    /**
     * The key of a push replication: its repository and target URL.
     */
    public static String createReplicationKey(String repoKey, String url) {
        return repoKey + "_" + (url == null ? "" : url.replaceAll("^(http|https)://", "").replaceAll("[/:.]", "_"));
    }
}
