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
     * The remote repositories among the direct members (not those of nested virtual repositories), in order.
     */
    public java.util.List<RemoteRepo> getRemoteRepositories() {
        java.util.List<RemoteRepo> result = new java.util.ArrayList<>();
        for (RepoDescriptor member : descriptor.getRepositories()) {
            Repo repo = member == null ? null : repositories.apply(member.getKey());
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

    /**
     * The first member that has the item, locals before remotes.
     */
    @Override
    public org.talleto.fs.RepoResource getInfo(org.talleto.request.DownloadRequestContext context) {
        String path = context.getResourcePath();
        org.talleto.fs.RepoResource own = getOwnResourceToServe(context);
        if (own != null) {
            return own;
        }
        for (LocalRepo local : getResolvedLocalRepos()) {
            org.talleto.fs.RepoResource resource = local.getInfo(path);
            if (resource.isFound()) {
                return resource;
            }
        }
        for (RemoteRepo remote : getResolvedRemoteRepos()) {
            org.talleto.api.request.InternalArtifactoryRequest memberRequest = new org.talleto.api.request.InternalArtifactoryRequest(
                    org.talleto.repo.RepoPathFactory.create(remote.getKey(), path), context.getRequest().isRedirectsEnabled());
            memberRequest.setAlternativeRemoteDownloadUrl(context.getRequest().getAlternativeRemoteDownloadUrl());
            org.talleto.fs.RepoResource resource = remote.getInfo(new org.talleto.request.DownloadRequestContext(memberRequest));
            if (resource.isFound()) {
                return resource;
            }
        }
        return new org.talleto.resource.UnfoundRepoResource(org.talleto.repo.RepoPathFactory.create(getKey(), path),
                "'" + path + "' not found in " + getKey());
    }

    /**
     * What this virtual repository saved itself at the path, to be read; null when there is none.
     */
    public org.talleto.sapi.fs.VfsFile getImmutableFile(org.talleto.repo.RepoPath repoPath) {
        return storage.getImmutableFile(repoPath);
    }

    public org.talleto.repo.RepoPath getRepoPath(String path) {
        return org.talleto.repo.RepoPathFactory.create(getKey(), path);
    }

    /**
     * Whether the path passes the repository's patterns (its configuration's, by default the settings
     * repo.<key>.includesPattern, default all, and repo.<key>.excludesPattern, default none; comma-separated Ant
     * patterns).
     */
    public boolean isPathPatternValid(org.talleto.repo.RepoPath repoPath, String path) {
        String includes = getDescriptor().getIncludesPattern();
        String excludes = getDescriptor().getExcludesPattern() == null ? "" : getDescriptor().getExcludesPattern();
        return java.util.Arrays.stream(includes.split("\\s*,\\s*"))
                .anyMatch(pattern -> org.jalrenor.common.PathMatcher.matches(pattern, path))
                && java.util.Arrays.stream(excludes.split("\\s*,\\s*")).filter(pattern -> !pattern.isEmpty())
                .noneMatch(pattern -> org.jalrenor.common.PathMatcher.matches(pattern, path));
    }

    /**
     * Whether the path of a member (or of this repository) passes this repository's patterns.
     */
    public boolean accepts(org.talleto.repo.RepoPath repoPath) {
        return isPathPatternValid(repoPath, repoPath.getPath());
    }

    /**
     * What this virtual repository saved itself at the requested path.
     */
    public org.talleto.fs.RepoResource getInfoFromVirtualCache(org.talleto.request.InternalRequestContext context) {
        return storage.getInfo(context.getResourcePath());
    }

    public VirtualRepoDownloadStrategy getDownloadStrategy() {
        return new VirtualRepoDownloadStrategy(this);
    }

    /**
     * Whether another thread holds the write lock of the item (the stand-in takes no locks).
     */
    public boolean isWriteLocked(org.talleto.repo.RepoPath repoPath) {
        return false;
    }

    public org.talleto.storage.fs.MutableVfsFile getMutableFile(org.talleto.repo.RepoPath repoPath) {
        return storage.getMutableFile(repoPath);
    }

    /**
     * How long what this virtual repository saved itself stays fresh.
     */
    public long getVirtualCacheTimeoutMillis() {
        return descriptor.getVirtualCacheConfig().getVirtualRetrievalCachePeriodSecs() * 1000;
    }

    /**
     * Whether the virtual retrieval cache period passed since the resource was saved.
     */
    public boolean isCachedResourceExpired(org.talleto.fs.RepoResource resource) {
        long periodMillis = descriptor.getVirtualCacheConfig().getVirtualRetrievalCachePeriodSecs() * 1000;
        return System.currentTimeMillis() - resource.getLastModified() >= periodMillis;
    }

    /**
     * What this virtual repository saved itself at the requested path, when a VirtualRepoInterceptor bean says it
     * is served from there; else null.
     */
    public org.talleto.fs.RepoResource getOwnResourceToServe(org.talleto.request.InternalRequestContext context) {
        if (org.talleto.api.context.ContextHelper.get() == null) {
            return null;
        }
        org.talleto.fs.RepoResource cached = getInfoFromVirtualCache(context);
        for (org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor interceptor : org.talleto.api.context
                .ContextHelper.get().beansForType(org.talleto.repo.virtual.interceptor.VirtualRepoInterceptor.class)
                .values()) {
            if (interceptor.shouldReturnCachedResource(this, context, cached)) {
                return cached.isFound() ? cached : null;
            }
        }
        return null;
    }

    /**
     * Whether this virtual repository saved an item at the path itself.
     */
    public boolean itemExists(String path) {
        return storage.getFile(path).isFile();
    }

    /**
     * The stream of a resource found through this virtual repository: from its own storage, a local member or a
     * remote member's cache.
     */
    public org.talleto.resource.ResourceStreamHandle getResourceStreamHandle(
            org.talleto.request.InternalRequestContext context, org.talleto.fs.RepoResource resource)
            throws java.io.IOException, org.talleto.api.repo.exception.RepoRejectException {
        return getResourceStreamHandle(new org.talleto.request.DownloadRequestContext(context.getRequest()), resource);
    }

    @Override
    public org.talleto.resource.ResourceStreamHandle getResourceStreamHandle(
            org.talleto.request.DownloadRequestContext context, org.talleto.fs.RepoResource resource)
            throws java.io.IOException, org.talleto.api.repo.exception.RepoRejectException {
        org.talleto.repo.RepoPath path = resource.getResponseRepoPath();
        if (getKey().equals(path.getRepoKey())) {
            return storage.getResourceStreamHandle(path.getPath());
        }
        Repo member = repositories.apply(path.getRepoKey());
        if (member instanceof RemoteRepo) {
            return ((RemoteRepo) member).getResourceStreamHandle(context, resource);
        }
        if (member instanceof LocalRepo) {
            return ((LocalRepo) member).getResourceStreamHandle(path.getPath());
        }
        throw new org.talleto.api.repo.exception.RepoRejectException("'" + path + "' is not served by " + getKey());
    }

    /**
     * The caches of the remote members.
     */
    public Set<org.talleto.repo.LocalCacheRepo> getResolvedLocalCachedRepos() {
        Set<org.talleto.repo.LocalCacheRepo> result = new java.util.LinkedHashSet<>();
        for (RemoteRepo remote : getResolvedRemoteRepos()) {
            result.add(remote.getLocalCacheRepo());
        }
        return result;
    }

    /**
     * Deletes what this virtual repository keeps itself at the path (e.g. the signed jars it served).
     */
    public void undeploy(org.talleto.sapi.interceptor.context.DeleteContext context) {
        storage.delete(context.getRepoPath().getPath());
    }
}
