// Stand-in for the server core: its default (unlicensed) Puppet add-on, which indexes nothing and knows no module.
package org.talleto.addon.puppet;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Component;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

@Component
public class PuppetAddonDefault implements PuppetAddon {

    @Override
    public void addPuppetPackage(FileInfo fileInfo) {
    }

    @Override
    public void removePuppetPackage(FileInfo fileInfo) {
    }

    @Override
    public void reindexPuppetRepo(String repoKey) {
    }

    /**
     * No module info: an empty one.
     */
    @Nonnull
    @Override
    public PuppetInfo getPuppetInfo(RepoPath repoPath) {
        return new PuppetInfo();
    }

    @Override
    public boolean isPuppetFile(RepoPath repoPath) {
        return false;
    }
}
