// Stand-in for the server core: the NuGet add-on as the core calls it (indexing of deployed packages, the package
// cache of the repositories, kept in step across HA nodes, reindex).
package org.talleto.addon;

import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public interface NuGetAddon extends Addon {

    void extractNuPkgInfo(FileInfo fileInfo, MutableStatusHolder statusHolder, boolean addToCache);

    void extractNuPkgInfoSynchronously(FileInfo file, MutableStatusHolder statusHolder);

    void afterRepoInit(String repoKey);

    void requestAsyncReindexNuPkgs(String repoKey);

    void addNuPkgToRepoCache(RepoPath repoPath, Properties properties);

    void addNuPkgToRepoCacheAsync(RepoPath repoPath, Properties properties);

    void removeNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion);

    void internalAddNuPkgToRepoCache(RepoPath repoPath, Properties properties);

    void internalRemoveNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion);
}
