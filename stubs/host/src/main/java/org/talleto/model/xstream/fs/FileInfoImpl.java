// Stand-in for the server core: the value class behind FileInfo.
package org.talleto.model.xstream.fs;

import org.apache.commons.codec.digest.DigestUtils;
import org.talleto.fs.MutableFileInfo;
import org.talleto.repo.RepoPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileInfoImpl implements MutableFileInfo {

    private final RepoPath repoPath;
    private long size;
    private long created;
    private long lastModified;
    private String sha1;

    public FileInfoImpl(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    /**
     * The info of a stored file, its SHA-1 computed from the content.
     */
    public static FileInfoImpl of(RepoPath repoPath, File file) {
        FileInfoImpl info = new FileInfoImpl(repoPath);
        info.setSize(file.length());
        info.setCreated(file.lastModified());
        info.setLastModified(file.lastModified());
        try (InputStream in = new FileInputStream(file)) {
            info.sha1 = DigestUtils.sha1Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return info;
    }

    @Override
    public void createTrustedChecksums() {
        // the stand-in keeps no client checksums apart: the SHA-1 is always the server's own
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

    @Override
    public void setSize(long size) {
        this.size = size;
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
    public String getSha1() {
        return sha1;
    }

    @Override
    public String toString() {
        return repoPath.toString();
    }
}
