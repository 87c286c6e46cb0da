// Stand-in for the server core: a found entry of a stored archive, with its size and checksums.
package org.talleto.resource;

import org.talleto.fs.FileInfo;
import org.talleto.fs.ZipEntryRepoResource;
import org.talleto.fs.ZipEntryResourceInfo;
import org.talleto.repo.RepoPath;

public class ZipEntryResource implements ZipEntryRepoResource {

    private final ZipEntryResourceInfo info;

    public ZipEntryResource(ZipEntryResourceInfo info) {
        this.info = info;
    }

    @Override
    public String getEntryPath() {
        return info.getZipEntry().getPath();
    }

    @Override
    public ZipEntryResourceInfo getZipEntryInfo() {
        return info;
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public FileInfo getInfo() {
        return info.getArchiveInfo();
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public long getSize() {
        return info.getSize();
    }

    @Override
    public long getLastModified() {
        return info.getLastModified();
    }
}
