// Stand-in for the server core: a virtual repository over its members (locals, remotes and other virtuals),
// with a cache of its own for what it computes.
package org.talleto.repo.virtual;

import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.storage.fs.repo.ItemStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class VirtualRepo implements Repo<VirtualRepoDescriptor> {

    private final VirtualRepoDescriptor descriptor;
    private final ItemStore store;
    private final Function<String, Repo<?>> repoByKey;

    /**
     * @param repoByKey finds the members by key
     */
    public VirtualRepo(VirtualRepoDescriptor descriptor, ItemStore store, Function<String, Repo<?>> repoByKey) {
        this.descriptor = descriptor;
        this.store = store;
        this.repoByKey = repoByKey;
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public VirtualRepoDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean isReal() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCache() {
        return false;
    }

    /**
     * The members, nested virtual repositories flattened, in resolution order, each once.
     */
    public List<Repo<?>> getResolvedRepositories() {
        Set<Repo<?>> resolved = new LinkedHashSet<>();
        resolve(this, resolved, new LinkedHashSet<>());
        return new ArrayList<>(resolved);
    }

    private void resolve(VirtualRepo virtualRepo, Set<Repo<?>> resolved, Set<String> visited) {
        if (!visited.add(virtualRepo.getKey())) {
            return;
        }
        for (var member : virtualRepo.getDescriptor().getRepositories()) {
            Repo<?> repo = repoByKey.apply(member.getKey());
            if (repo instanceof VirtualRepo) {
                resolve((VirtualRepo) repo, resolved, visited);
            } else if (repo != null) {
                resolved.add(repo);
            }
        }
    }

    public List<LocalRepo> getResolvedLocalRepos() {
        List<LocalRepo> locals = new ArrayList<>();
        for (Repo<?> repo : getResolvedRepositories()) {
            if (repo instanceof LocalRepo) {
                locals.add((LocalRepo) repo);
            }
        }
        return locals;
    }

    public Set<RemoteRepo> getResolvedRemoteRepos() {
        Set<RemoteRepo> remotes = new LinkedHashSet<>();
        for (Repo<?> repo : getResolvedRepositories()) {
            if (repo instanceof RemoteRepo) {
                remotes.add((RemoteRepo) repo);
            }
        }
        return remotes;
    }

    /**
     * The first member's resource that is found, locals before remotes.
     */
    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        RepoResource notFound = new UnfoundRepoResource(RepoPathFactory.create(getKey(), context.getResourcePath()),
                "Not found in any member of '" + getKey() + "'");
        List<Repo> members = new ArrayList<>(getResolvedLocalRepos());
        members.addAll(getResolvedRemoteRepos());
        for (Repo member : members) {
            RepoResource resource = member.getInfo(context);
            if (resource.isFound()) {
                return resource;
            }
        }
        return notFound;
    }

    /**
     * What this virtual repository stored itself at the requested path.
     */
    public RepoResource getInfoFromVirtualCache(InternalRequestContext context) {
        RepoPath repoPath = RepoPathFactory.create(getKey(), context.getResourcePath());
        FileInfo info = store.getFileInfo(repoPath);
        return info == null ? new UnfoundRepoResource(repoPath, "Not in the cache of '" + getKey() + "'")
                : new FileResource(info);
    }

    public boolean isCachedResourceExpired(RepoResource resource) {
        long periodMillis = descriptor.getVirtualCacheConfig().getVirtualRetrievalCachePeriodSecs() * 1000;
        return System.currentTimeMillis() - resource.getLastModified() >= periodMillis;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
