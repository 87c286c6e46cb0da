// Stand-in for the server core: the download statistics of stored files.
package org.talleto.storage.fs.service;

import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;

public interface StatsService {

    /**
     * The file's statistics, or null when it was never downloaded.
     */
    StatsInfo getStats(RepoPath repoPath);

    StatsInfo getStats(FileInfo fileInfo);

    /**
     * Records that the file of a smart remote's cache (repoPath) was downloaded on another server (origin) through a
     * remote of its own: by whom, when and how often in all (its statistics at path there).
     */
    void fileDownloadedRemotely(String origin, String path, RepoPath repoPath, String remoteLastDownloadedBy,
            long remoteLastDownloaded, long remoteDownloadCount);
}
