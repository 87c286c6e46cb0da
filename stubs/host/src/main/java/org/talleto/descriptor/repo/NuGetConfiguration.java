// Stand-in for the server core: the NuGet settings of a remote repository (the paths of the upstream v2 feed and
// downloads under its URL, and the upstream v3 service index).
package org.talleto.descriptor.repo;

public class NuGetConfiguration {

    private String feedContextPath = "api/v2";
    private String downloadContextPath = "api/v2/package";
    private String v3FeedUrl;

    public String getFeedContextPath() {
        return feedContextPath;
    }

    public void setFeedContextPath(String feedContextPath) {
        this.feedContextPath = feedContextPath;
    }

    public String getDownloadContextPath() {
        return downloadContextPath;
    }

    public void setDownloadContextPath(String downloadContextPath) {
        this.downloadContextPath = downloadContextPath;
    }

    public String getV3FeedUrl() {
        return v3FeedUrl;
    }

    public void setV3FeedUrl(String v3FeedUrl) {
        this.v3FeedUrl = v3FeedUrl;
    }
}
