// Stand-in for the server core: a replication target as user plugins see it (its server URL and repository).
package org.talleto.addon.replication;

public class ReplicationTargetInfo {

    private final String url;
    private final String repoKey;

    public ReplicationTargetInfo(String url, String repoKey) {
        this.url = url;
        this.repoKey = repoKey;
    }

    public String getUrl() {
        return url;
    }

    public String getRepoKey() {
        return repoKey;
    }
}
