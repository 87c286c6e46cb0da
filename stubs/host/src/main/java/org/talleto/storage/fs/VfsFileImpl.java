// Stand-in for the server core: a stored file as the storage hands it to the storage interceptors.
package org.talleto.storage.fs;

import java.io.InputStream;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsFile;

public class VfsFileImpl implements VfsFile {

    private final FileInfo info;

    public VfsFileImpl(FileInfo info) {
        this.info = info;
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public ItemInfo getInfo() {
        return info;
    }

    @Override
    public InputStream getStream() {
        return ContextHelper.get().beanForType(RepositoryService.class).getResourceStreamHandle(getRepoPath())
                .getInputStream();
    }

    @Override
    public long length() {
        return info.getSize();
    }
}
