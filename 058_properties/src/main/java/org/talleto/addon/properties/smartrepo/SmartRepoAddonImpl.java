/*
 * Spring component for the smart-repo add-on that declares remote download statistics supported
 * and forwards each remote download record to the statistics service.
 */
package org.talleto.addon.properties.smartrepo;

import org.talleto.addon.smartrepo.SmartRepoAddon;
import org.talleto.fs.StatsInfo;
import org.talleto.repo.RepoPath;
import org.talleto.storage.fs.service.StatsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SmartRepoAddonImpl implements SmartRepoAddon {
    private static final Logger log = LoggerFactory.getLogger(SmartRepoAddonImpl.class);
    /**
     * The qualifier picks the bean named statsServiceImpl when several StatsService beans exist.
     */
    @Autowired
    @Qualifier("statsServiceImpl")
    StatsService statsService;
    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean supportRemoteStats() {
        return true;
    }



    @Override
    public void fileDownloadedRemotely(StatsInfo statsInfo, String origin,
            RepoPath repoPath) {
        // The path comes from the stats record, while origin and repoPath come from the caller.
        // The remote downloader, time and count are passed on as they are.
        statsService.fileDownloadedRemotely(origin,statsInfo.getPath(),repoPath,statsInfo.getRemoteLastDownloadedBy(),
                                            statsInfo.getRemoteLastDownloaded(),
                                            statsInfo.getRemoteDownloadCount());
    }
}
