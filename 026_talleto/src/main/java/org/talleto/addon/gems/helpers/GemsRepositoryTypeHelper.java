/*
 * Classifies repositories by key through the internal repository service. typeOf reports local,
 * remote, virtual or missing, while the is* checks also require the repository to be configured as
 * a Gems repository.
 */
package org.talleto.addon.gems.helpers;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GemsRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repositoryService;

    public enum Type {LOCAL, REMOTE, VIRTUAL, NULL}

    public Type typeOf(String repoKey) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        // A repository that is neither local nor real counts as virtual, and a real non-local one
        // as remote. An unknown key gives NULL rather than null.
        return repo == null ?
                Type.NULL : repo.isLocal() ?
                    Type.LOCAL : !repo.isReal() ? Type.VIRTUAL : Type.REMOTE;
    }

    public boolean isLocal(String repoKey) {
        return isEnableGemsSupport(repositoryService.localRepositoryByKey(repoKey));
    }

    public boolean isRemote(String repoKey) {
        return isEnableGemsSupport(repositoryService.remoteRepositoryByKey(repoKey));
    }

    public boolean isVirtual(String repoKey) {
        return isEnableGemsSupport(repositoryService.virtualRepositoryByKey(repoKey));
    }

    private boolean isEnableGemsSupport(Repo repo) {
        return repo != null && repo.getDescriptor().getType().equals(RepoType.Gems);
    }
}
