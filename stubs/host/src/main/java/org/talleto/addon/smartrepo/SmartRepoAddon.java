// Stand-in for the server core: the smart remote add-on (download statistics of a remote's files told back to the
// server it caches them from); SmartRepoAddonDefault answers without a licence.
package org.talleto.addon.smartrepo;

import org.talleto.addon.Addon;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;

public interface SmartRepoAddon extends Addon {

    boolean supportRemoteStats();

    void fileDownloadedRemotely(StatsInfo statsInfo, String origin, RepoPath repoPath);
}
