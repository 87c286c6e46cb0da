// Stand-in for the server core: the configuration of the local cache of a remote repository ("<remote>-cache").
package org.talleto.descriptor.repo;

public class LocalCacheRepoDescriptor extends LocalRepoDescriptor {

    private RemoteRepoDescriptor remoteRepo;

    public LocalCacheRepoDescriptor() {
    }

    /**
     * The cache "<remote key>-cache" of the remote repository, of its package type.
     */
    public LocalCacheRepoDescriptor(RemoteRepoDescriptor remoteRepo) {
        this.remoteRepo = remoteRepo;
        setKey(remoteRepo.getKey() + "-cache");
        setType(remoteRepo.getType());
    }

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
