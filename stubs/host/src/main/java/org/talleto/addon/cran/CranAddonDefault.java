// Stand-in for the server core: its default (unlicensed) CRAN add-on, which takes no file for a CRAN package and
// indexes and merges nothing.
package org.talleto.addon.cran;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

@Component
public class CranAddonDefault implements CranAddon {

    @Override
    public void addCranPackage(VfsItem fsItem) {
    }

    @Override
    public void removeCranPackage(VfsItem fsItem) {
    }

    @Override
    public boolean isCranSourceFile(String fileName) {
        return false;
    }

    @Override
    public boolean isCranBinaryFile(String fileName) {
        return false;
    }

    @Override
    public boolean isCranTempFile(String fileName) {
        return false;
    }

    @Override
    public void reindexRepo(String repoKey, boolean async) {
    }

    @Override
    public void invokeCranVirtualMetadataEviction(RealRepoDescriptor descriptor, RepoPath indexFile) {
    }

    @Override
    public void calculateVirtualCranMetadata(RepoPath requestedPath) {
    }

    /**
     * No merged PACKAGES: the path asked for.
     */
    @Override
    public RepoPath getPackagesCachePath(String repoKey, RepoPath repoPath) {
        return repoPath;
    }
}
