// Stand-in for the server core: a local repository, its files in the item store.
package org.talleto.repo.service;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.resource.FileResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.request.InternalRequestContext;
import org.talleto.storage.fs.repo.ItemStore;

public class LocalRepoImpl<T extends LocalRepoDescriptor> implements LocalRepo<T> {

    private final T descriptor;
    protected final ItemStore store;
    private final boolean priorityResolution;

    public LocalRepoImpl(T descriptor, ItemStore store, boolean priorityResolution) {
        this.descriptor = descriptor;
        this.store = store;
        this.priorityResolution = priorityResolution;
    }

    @Override
    public String getKey() {
        return descriptor.getKey();
    }

    @Override
    public T getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isCache() {
        return descriptor.isCache();
    }

    @Override
    public boolean isBlackedOut() {
        return descriptor.isBlackedOut();
    }

    @Override
    public boolean isPriorityResolution() {
        return priorityResolution;
    }

    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        RepoPath repoPath = RepoPathFactory.create(getKey(), context.getResourcePath());
        if (isBlackedOut()) {
            return new UnfoundRepoResource(repoPath, "Repository '" + getKey() + "' is blacked out", 404);
        }
        FileInfo info = store.getFileInfo(repoPath);
        return info == null ? new UnfoundRepoResource(repoPath, "File not found") : new FileResource(info);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
