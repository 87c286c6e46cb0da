// Stand-in for the server core: the value class behind FileInfo.
package org.talleto.model.xstream.fs;

import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

public class FileInfoImpl implements FileInfo {

    private final RepoPath repoPath;
    private long size;
    private long created;
    private long lastModified;
    private String sha1;
    private String sha2;
    private String md5;

    public FileInfoImpl(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    /**
     * Marks the checksums as computed by the server itself (the stand-in keeps no client checksums apart).
     */
    public void createTrustedChecksums() {
    }

    @Override
    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public String getName() {
        return repoPath.getName();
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
    public boolean isFolder() {
        return false;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    @Override
    public String getSha2() {
        return sha2;
    }

    public void setSha2(String sha2) {
        this.sha2 = sha2;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return repoPath.toString();
    }
}
