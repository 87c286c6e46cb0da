// Stand-in for the server core: the cluster message of a NuGet package added to a repository's package cache.
package org.talleto.addon.ha.message;

import java.util.Map;
import java.util.Set;

public class NuPkgAddBaseMessage implements HaMessage {

    private final String publishingMemberId;

    private final String repoKey;
    private final String path;
    private final Map<String, Set<String>> properties;

    public NuPkgAddBaseMessage(String repoKey, String path, Map<String, Set<String>> properties,
            String publishingMemberId) {
        this.publishingMemberId = publishingMemberId;
        this.repoKey = repoKey;
        this.path = path;
        this.properties = properties;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Set<String>> getProperties() {
        return properties;
    }

    @Override
    public String getPublishingMemberId() {
        return publishingMemberId;
    }
}
