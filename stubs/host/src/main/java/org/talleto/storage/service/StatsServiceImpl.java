// Stand-in for the server core: the download statistics of stored files; this core counts no local downloads, it
// keeps (in memory) the remote downloads that smart remotes of other servers report.
package org.talleto.storage.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.service.StatsService;

@Service
public class StatsServiceImpl implements StatsService {

    private final Map<RepoPath, StatsInfo> remoteStats = new ConcurrentHashMap<>();

    @Override
    public StatsInfo getStats(RepoPath repoPath) {
        return remoteStats.get(repoPath);
    }

    @Override
    public StatsInfo getStats(FileInfo fileInfo) {
        return getStats(fileInfo.getRepoPath());
    }

    @Override
    public void fileDownloadedRemotely(String origin, String path, RepoPath repoPath, String remoteLastDownloadedBy,
            long remoteLastDownloaded, long remoteDownloadCount) {
        remoteStats.put(repoPath, new StatsInfo(0, path, remoteLastDownloadedBy, remoteLastDownloaded,
                remoteDownloadCount));
    }
}
