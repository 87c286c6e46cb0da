// Stand-in for the server core: a resource whose content was made in memory (e.g. generated metadata), served in
// place of the stored file it stands for.
package org.talleto.resource;

import java.nio.charset.StandardCharsets;

import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

public class ResolvedResource implements RepoResource {

    private final RepoResource wrappedResource;
    private final String content;
    private boolean expirable;

    public ResolvedResource(RepoResource wrappedResource, String content) {
        this.wrappedResource = wrappedResource;
        this.content = content;
    }

    /**
     * Marks the content as made for this request only (e.g. a filtered template), not to be kept.
     */
    public void expirable() {
        expirable = true;
    }

    public boolean isExpirable() {
        return expirable;
    }

    public String getContent() {
        return content;
    }

    public RepoResource getWrappedResource() {
        return wrappedResource;
    }

    @Override
    public RepoPath getRepoPath() {
        return wrappedResource.getRepoPath();
    }

    @Override
    public FileInfo getInfo() {
        return wrappedResource.getInfo();
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public long getSize() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public long getLastModified() {
        return wrappedResource.getLastModified();
    }
}
