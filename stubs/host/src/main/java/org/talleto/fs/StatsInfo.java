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
}
