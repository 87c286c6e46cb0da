// Stand-in for the server core: the cluster message of a NuGet package removed from a repository's package cache.
package org.talleto.addon.ha.message;

public class NuPkgRemoveBaseMessage implements HaMessage {

    private final String publishingMemberId;

    public final String packagePath;
    public final String repoKey;
    public final String packageId;
    public final String packageVersion;

    public NuPkgRemoveBaseMessage(String packagePath, String repoKey, String packageId, String packageVersion,
            String publishingMemberId) {
        this.publishingMemberId = publishingMemberId;
        this.packagePath = packagePath;
        this.repoKey = repoKey;
        this.packageId = packageId;
        this.packageVersion = packageVersion;
    }

    @Override
    public String getPublishingMemberId() {
        return publishingMemberId;
    }
}
