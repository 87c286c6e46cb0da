// Stand-in for the server core: its default (unlicensed) Helm add-on, which indexes and merges nothing.
package org.talleto.addon.helm;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

@Component
public class HelmAddonDefault implements HelmAddon {

    @Override
    public void addHelmPackage(VfsItem fsItem) {
    }

    @Override
    public void removeHelmPackage(VfsItem fsItem) {
    }

    @Override
    public void requestReindexRepo(String repoKey, boolean async) {
    }

    /**
     * No merged index: the path asked for.
     */
    @Override
    public RepoPath requestVirtualHelmCustomMetadataCalculation(RepoPath path, String requestUrl) {
        return path;
    }

    @Override
    public void invokeVirtualMetadataEviction(RealRepoDescriptor descriptor) {
    }
}
