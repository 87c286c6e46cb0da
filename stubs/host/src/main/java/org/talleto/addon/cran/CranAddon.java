// Stand-in for the server core: the CRAN add-on as the core calls it (PACKAGES upkeep on storage events, reindex,
// the merged PACKAGES of a virtual repository and its cache path, eviction of the virtual repositories' caches).
package org.talleto.addon.cran;

import org.talleto.addon.Addon;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

public interface CranAddon extends Addon {

    void addCranPackage(VfsItem fsItem);

    void removeCranPackage(VfsItem fsItem);

    boolean isCranSourceFile(String fileName);

    boolean isCranBinaryFile(String fileName);

    boolean isCranTempFile(String fileName);

    void reindexRepo(String repoKey, boolean async);

    void invokeCranVirtualMetadataEviction(RealRepoDescriptor descriptor, RepoPath indexFile);

    void calculateVirtualCranMetadata(RepoPath requestedPath);

    /**
     * Where the virtual repository keeps the PACKAGES file merged for the caller.
     */
    RepoPath getPackagesCachePath(String repoKey, RepoPath repoPath);
}
