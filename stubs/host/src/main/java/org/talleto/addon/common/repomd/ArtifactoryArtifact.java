// Stand-in for the server core: a stored file as a package-format library sees it.
package org.talleto.addon.common.repomd;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DirectoryItem;
import org.talleto.fs.FileInfo;

public class ArtifactoryArtifact implements Artifact, DirectoryItem {

    private final FileInfo fileInfo;

    public ArtifactoryArtifact(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * The key of the repository of the file.
     */
    @Override
    public String getRepoId() {
        return fileInfo.getRepoKey();
    }

    @Override
    public String getPath() {
        return fileInfo.getRelPath();
    }

    @Override
    public String getName() {
        return fileInfo.getName();
    }

    @Override
    public long getLength() {
        return fileInfo.getSize();
    }

    @Override
    public long getLastModified() {
        return fileInfo.getLastModified();
    }

    @Override
    public String getSha1() {
        return fileInfo.getSha1();
    }

    @Override
    public String getMd5() {
        return fileInfo.getMd5();
    }

    @Override
    public String getSha256() {
        return fileInfo.getSha2();
    }

    @Override
    public String toString() {
        return fileInfo.getRepoPath().toString();
    }
}
