// Stand-in for the server core: a virtual repository, resolving its members (nested virtuals flattened, each
// repository once, in configured order) and keeping what it rewrites in its own storage (data/repositories/<key>).
package org.talleto.repo.virtual;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;

public class VirtualRepo implements Repo {

    private final VirtualRepoDescriptor descriptor;
    private final Function<String, Repo> repositories;
    private final LocalRepo storage;

    /**
     * @param repositories finds a repository (local, remote or virtual) by key
     */
    public VirtualRepo(VirtualRepoDescriptor descriptor, Function<String, Repo> repositories) {
        this.descriptor = descriptor;
        this.repositories = repositories;
        LocalRepoDescriptor storageDescriptor = new LocalRepoDescriptor();
        storageDescriptor.setKey(descriptor.getKey());
        storageDescriptor.setType(descriptor.getType());
        this.storage = new LocalRepo(storageDescriptor);
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public VirtualRepoDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Where this virtual repository keeps the items it saves itself.
     */
    public LocalRepo getStorage() {
        return storage;
    }

    /**
     * The local member repositories (no caches).
     */
    public Set<LocalRepo> getResolvedLocalRepos() {
        Set<LocalRepo> result = new LinkedHashSet<>();
        for (Repo repo : resolve()) {
            if (repo instanceof LocalRepo && !((LocalRepo) repo).isCache()) {
                result.add((LocalRepo) repo);
            }
        }
        return result;
    }

    public Set<RemoteRepo> getResolvedRemoteRepos() {
        Set<RemoteRepo> result = new LinkedHashSet<>();
        for (Repo repo : resolve()) {
            if (repo instanceof RemoteRepo) {
                result.add((RemoteRepo) repo);
            }
        }
        return result;
    }

    /**
     * The local members, then the caches of the remote members.
     */
    public Set<LocalRepo> getResolvedLocalAndCachedRepos() {
        Set<LocalRepo> result = getResolvedLocalRepos();
        for (RemoteRepo remote : getResolvedRemoteRepos()) {
            result.add(remote.getLocalCacheRepo());
        }
        return result;
    }

    private Set<Repo> resolve() {
        Set<Repo> result = new LinkedHashSet<>();
        resolve(this, result, new LinkedHashSet<>());
        return result;
    }

    private void resolve(VirtualRepo virtual, Set<Repo> result, Set<String> visited) {
        if (!visited.add(virtual.getKey())) {
            return;
        }
        for (RepoDescriptor member : virtual.descriptor.getRepositories()) {
            Repo repo = member == null ? null : repositories.apply(member.getKey());
            if (repo instanceof VirtualRepo) {
                resolve((VirtualRepo) repo, result, visited);
            } else if (repo != null) {
                result.add(repo);
            }
        }
    }
}
