// Stand-in for the server core: the file and folder information of a stored item (a file's sha1 read from the
// repository storage on demand).
package org.talleto.model.xstream.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.talleto.fs.MutableFileInfo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;

public class ItemInfoImpl implements MutableFileInfo, org.talleto.fs.FolderInfo {

    private final RepoPath repoPath;
    private final boolean folder;
    private long created;
    private long lastModified;
    private long size;
    private String sha1;
    private String createdBy;
    private String modifiedBy;
    private long lastUpdated;
    private final org.talleto.checksum.ChecksumsInfo checksumsInfo = new org.talleto.checksum.ChecksumsInfo();

    public ItemInfoImpl(RepoPath repoPath, boolean folder) {
        this.repoPath = repoPath;
        this.folder = folder;
    }

    /**
     * The information of a stored file or folder of the repository.
     */
    public static ItemInfoImpl of(LocalRepo repo, RepoPath repoPath) {
        File file = repo.getFile(repoPath.getPath());
        ItemInfoImpl info = new ItemInfoImpl(repoPath, file.isDirectory());
        info.created = file.lastModified();
        info.lastModified = file.lastModified();
        info.size = file.isFile() ? file.length() : 0;
        return info;
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    @Override
    public String getRelPath() {
        return repoPath.getPath();
    }

    @Override
    public String getName() {
        return repoPath.getName();
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public void setCreated(long created) {
        this.created = created;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getModifiedBy() {
        return modifiedBy != null ? modifiedBy : createdBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /**
     * When the item was last brought up to date (its last change unless set).
     */
    public long getLastUpdated() {
        return lastUpdated != 0 ? lastUpdated : getLastModified();
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    @Override
    public org.talleto.checksum.ChecksumsInfo getChecksumsInfo() {
        return checksumsInfo;
    }

    @Override
    public void createTrustedChecksums() {
        org.talleto.repo.service.InternalRepositoryService service = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.repo.service.InternalRepositoryService.class);
        LocalRepo repo = service.localOrCachedRepositoryByKey(getRepoKey());
        File file = repo == null ? null : repo.getFile(getRelPath());
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                sha1 = DigestUtils.sha1Hex(in);
            } catch (IOException e) {
                sha1 = null;
            }
        }
    }

    @Override
    public String toString() {
        return repoPath.toString();
    }
}
