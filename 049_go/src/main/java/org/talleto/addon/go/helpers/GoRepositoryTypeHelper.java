/*
 * Answers whether a repository key names a local, remote or virtual repository of Go type, using
 * the InternalRepositoryService lookup that matches the kind asked about.
 */
package org.talleto.addon.go.helpers;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GoRepositoryTypeHelper {

    @Autowired
    private InternalRepositoryService repositoryService;

    public boolean isLocal(String repositoryKey){
        return isEnableGoSupport(repositoryService.localRepositoryByKey(repositoryKey));
    }

    public boolean isRemote(String repositoryKey){
        return isEnableGoSupport(repositoryService.remoteRepositoryByKey(repositoryKey));
    }

    public boolean isVirtual(String repositoryKey){
        return isEnableGoSupport(repositoryService.virtualRepositoryByKey(repositoryKey));
    }

    private boolean isEnableGoSupport(Repo repo) {
        // A lookup that returns null yields false, so a key of the wrong kind gives false rather
        // than an exception.
        return repo != null && repo.getDescriptor().getType().equals(RepoType.Go);
    }
}
