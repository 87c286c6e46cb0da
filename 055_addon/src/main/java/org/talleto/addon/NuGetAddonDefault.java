// Stand-in for the server core: its default (unlicensed) NuGet add-on, which indexes, caches and reindexes nothing.
package org.talleto.addon;

import org.springframework.stereotype.Component;
import org.talleto.addon.nuget.InternalNuGetAddon;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * Spring registers it as a bean implementing InternalNuGetAddon; each method returns at once
 * without reading its arguments or changing any state.
 */
@Component
public class NuGetAddonDefault implements InternalNuGetAddon {

    /**
     * Leaves fileInfo and statusHolder untouched, so callers get no nuget properties and no status
     * from it.
     */
    @Override
    public void extractNuPkgInfo(FileInfo fileInfo, MutableStatusHolder statusHolder, boolean addToCache) {
    }

    @Override
    public void extractNuPkgInfoSynchronously(FileInfo file, MutableStatusHolder statusHolder) {
    }

    @Override
    public void afterRepoInit(String repoKey) {
    }

    /**
     * Nothing is queued here, so executeAsyncReindexNuPkgs has nothing to run either.
     */
    @Override
    public void requestAsyncReindexNuPkgs(String repoKey) {
    }

    /**
     * Cache additions and removals, whether synchronous, async or internal, are all ignored alike.
     */
    @Override
    public void addNuPkgToRepoCache(RepoPath repoPath, Properties properties) {
    }

    @Override
    public void addNuPkgToRepoCacheAsync(RepoPath repoPath, Properties properties) {
    }

    @Override
    public void removeNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion) {
    }

    @Override
    public void internalAddNuPkgToRepoCache(RepoPath repoPath, Properties properties) {
    }

    @Override
    public void internalRemoveNuPkgFromRepoCache(RepoPath repoPath, String packageId, String packageVersion) {
    }

    @Override
    public void executeAsyncReindexNuPkgs() {
    }
}
