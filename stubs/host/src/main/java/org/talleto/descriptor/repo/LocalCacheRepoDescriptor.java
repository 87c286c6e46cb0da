// Stand-in for the server core: the configuration of the local cache of a remote repository ("<remote>-cache").
package org.talleto.descriptor.repo;

public class LocalCacheRepoDescriptor extends LocalRepoDescriptor {

    private RemoteRepoDescriptor remoteRepo;

    public RemoteRepoDescriptor getRemoteRepo() {
        return remoteRepo;
    }

    public void setRemoteRepo(RemoteRepoDescriptor remoteRepo) {
        this.remoteRepo = remoteRepo;
    }

    @Override
    public boolean isCache() {
        return true;
    }
}
