// Stand-in for the server core: the download statistics of a stored file.
package org.talleto.fs;

public class StatsInfo {

    private final long downloadCount;

    public StatsInfo(long downloadCount) {
        this.downloadCount = downloadCount;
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

    /**
     * When the file was last downloaded through a remote of another server (none here).
     */
    public long getRemoteLastDownloaded() {
        return 0;
    }
}
