// Stand-in for the server core: the download statistics of stored files; this core counts no downloads, so a file
// has none.
package org.talleto.storage.service;

import org.springframework.stereotype.Service;
import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.service.StatsService;

@Service
public class StatsServiceImpl implements StatsService {

    @Override
    public StatsInfo getStats(RepoPath repoPath) {
        return null;
    }

    @Override
    public StatsInfo getStats(FileInfo fileInfo) {
        return getStats(fileInfo.getRepoPath());
    }
}
