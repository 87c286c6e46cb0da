// Stand-in for the server core: a transfer of the traffic log (what, how many bytes, how long, to whom).
package org.talleto.traffic.entry;

public class DownloadEntry {

    private final String repoPath;
    private final long contentLength;
    private final long duration;
    private final String remoteAddress;

    public DownloadEntry(String repoPath, long contentLength, long duration, String remoteAddress) {
        this.repoPath = repoPath;
        this.contentLength = contentLength;
        this.duration = duration;
        this.remoteAddress = remoteAddress;
    }

    public String getRepoPath() {
        return repoPath;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getDuration() {
        return duration;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
