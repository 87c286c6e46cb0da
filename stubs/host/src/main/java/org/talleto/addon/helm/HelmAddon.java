// Stand-in for the server core: the Helm add-on as the core calls it (index.yaml upkeep on storage events, reindex,
// the merged index of a virtual repository, eviction of the virtual repositories' cached indexes).
package org.talleto.addon.helm;

import org.talleto.addon.Addon;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

public interface HelmAddon extends Addon {

    void addHelmPackage(VfsItem fsItem);

    void removeHelmPackage(VfsItem fsItem);

    void requestReindexRepo(String repoKey, boolean async);

    /**
     * The path, in the virtual repository's own storage, of the index.yaml merged for the request.
     */
    RepoPath requestVirtualHelmCustomMetadataCalculation(RepoPath path, String requestUrl);

    void invokeVirtualMetadataEviction(RealRepoDescriptor descriptor);
}
