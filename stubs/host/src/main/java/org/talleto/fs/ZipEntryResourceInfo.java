// Stand-in for the server core: what is known of an archive entry served as a resource: the archive's file, the
// entry, and the entry's size and checksums.
package org.talleto.fs;

import org.talleto.checksum.ChecksumsInfo;
import org.talleto.repo.RepoPath;

public class ZipEntryResourceInfo {

    private final FileInfo archiveInfo;
    private final ZipEntryInfo zipEntry;
    private final long size;
    private final ChecksumsInfo checksumsInfo;

    public ZipEntryResourceInfo(FileInfo archiveInfo, ZipEntryInfo zipEntry, long size, ChecksumsInfo checksumsInfo) {
        this.archiveInfo = archiveInfo;
        this.zipEntry = zipEntry;
        this.size = size;
        this.checksumsInfo = checksumsInfo;
    }

    public FileInfo getArchiveInfo() {
        return archiveInfo;
    }

    public ZipEntryInfo getZipEntry() {
        return zipEntry;
    }

    public RepoPath getRepoPath() {
        return archiveInfo.getRepoPath();
    }

    public long getSize() {
        return size;
    }

    public ChecksumsInfo getChecksumsInfo() {
        return checksumsInfo;
    }

    public String getSha1() {
        return checksumsInfo.getSha1();
    }

    public long getLastModified() {
        return zipEntry.getTime() > 0 ? zipEntry.getTime() : archiveInfo.getLastModified();
    }
}
