// Stand-in for the server core: the Puppet add-on as the core calls it (module metadata on storage events, reindex, the
// module info of a file for the UI).
package org.talleto.addon.puppet;

import javax.annotation.Nonnull;

import org.talleto.addon.Addon;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

public interface PuppetAddon extends Addon {

    void addPuppetPackage(FileInfo fileInfo);

    void removePuppetPackage(FileInfo fileInfo);

    void reindexPuppetRepo(String repoKey);

    @Nonnull
    PuppetInfo getPuppetInfo(RepoPath repoPath);

    boolean isPuppetFile(RepoPath repoPath);
}
