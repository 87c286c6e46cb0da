// Stand-in for the server core: its default smart remote add-on: no remote statistics.
package org.talleto.addon.smartrepo;

import org.springframework.stereotype.Component;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;

@Component
public class SmartRepoAddonDefault implements SmartRepoAddon {

    @Override
    public boolean supportRemoteStats() {
        return false;
    }

    @Override
    public void fileDownloadedRemotely(StatsInfo statsInfo, String origin, RepoPath repoPath) {
    }
}
