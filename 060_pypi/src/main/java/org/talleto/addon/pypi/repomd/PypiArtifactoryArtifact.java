/*
 * Turns a stored file's info into a PyPI artifact. Repo id, path, SHA-1, SHA-256, length and
 * last-modified come from an ArtifactoryArtifact built over the same FileInfo, while MD5 and repo
 * path are read from the FileInfo itself. Name, Python requirement and yanked state are mutable
 * fields, filled in after construction.
 */
package org.talleto.addon.pypi.repomd;

import lombok.Getter;
import lombok.Setter;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.pypi.model.PypiArtifact;

public class PypiArtifactoryArtifact extends PypiArtifact {

    private final FileInfo fileInfo;
    /**
     * Built once in the constructor from the same fileInfo; the overridden repo id and path
     * getters and the checksum, length and timestamp getters delegate to it.
     */
    private final ArtifactoryArtifact aa;

    @Getter
    @Setter
    private String name;

    /**
     * Set by PypiArtifactoryService from the pypi.requires.python property; stays null when no
     * such property row is found.
     */
    @Getter
    @Setter
    private String requiresPython;

    /**
     * Set from the pypi.yanked property value as a raw string; null when the file has none.
     */
    @Getter
    @Setter
    private String yanked;

    public PypiArtifactoryArtifact(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        aa = new ArtifactoryArtifact(fileInfo);
        // The name starts as the stored file name and can be replaced through the setter.
        this.name = fileInfo.getName();
    }

    @Override
    public String getRepoId() {
        return aa.getRepoId();
    }

    @Override
    public String getPath() {
        return aa.getPath();
    }

    public String getSha1() {
        return aa.getSha1();
    }

    public String getSha256() {
        return aa.getSha256();
    }

    public long getLength() {
        return aa.getLength();
    }

    public long getLastModified() {
        return aa.getLastModified();
    }

    public String getMd5() {
        return this.fileInfo.getMd5();
    }

    @Override
    public int compareTo(PypiArtifact o) {
        // Ordering uses only the last path segment, so "a/foo-1.0.tar.gz" and "b/foo-1.0.tar.gz"
        // compare as 0 even though their directories differ.
        String myFilename = PathUtils.getFileName(getPath());
        String otherFileName = PathUtils.getFileName(o.getPath());
        return myFilename.compareTo(otherFileName);
    }

    public RepoPath getRepoPath() {
        return fileInfo.getRepoPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PypiArtifactoryArtifact that = (PypiArtifactoryArtifact) o;

        // Two artifacts are equal when their repo paths are equal, whatever their mutable name,
        // requiresPython or yanked values.
        return getRepoPath().equals(that.getRepoPath());
    }

    @Override
    public int hashCode() {
        return fileInfo != null ? fileInfo.hashCode() : 0;
    }
}
