// Stand-in for the server core: the download statistics of a stored file.
package org.talleto.fs;

public class StatsInfo {

    private final long downloadCount;
    private String path;
    private String remoteLastDownloadedBy;
    private long remoteLastDownloaded;
    private long remoteDownloadCount;

    public StatsInfo(long downloadCount) {
        this.downloadCount = downloadCount;
    }

    /**
     * Statistics of downloads made on other servers through their remotes of this file (origin's path).
     */
    public StatsInfo(long downloadCount, String path, String remoteLastDownloadedBy, long remoteLastDownloaded,
            long remoteDownloadCount) {
        this(downloadCount);
        this.path = path;
        this.remoteLastDownloadedBy = remoteLastDownloadedBy;
        this.remoteLastDownloaded = remoteLastDownloaded;
        this.remoteDownloadCount = remoteDownloadCount;
    }

    public long getDownloadCount() {
        return downloadCount;
    }

    /**
     * When the file was last downloaded here (this core keeps no such time).
     */
    public long getLastDownloaded() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public String getRemoteLastDownloadedBy() {
        return remoteLastDownloadedBy;
    }

    /**
     * When the file was last downloaded through a remote of another server.
     */
    public long getRemoteLastDownloaded() {
        return remoteLastDownloaded;
    }

    public long getRemoteDownloadCount() {
        return remoteDownloadCount;
    }
}
