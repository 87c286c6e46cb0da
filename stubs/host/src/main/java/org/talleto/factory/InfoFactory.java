// Stand-in for the server core: makes the users' and groups' value objects.
package org.talleto.factory;

import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserInfo;

public interface InfoFactory {

    MutableGroupInfo createGroup(String groupName);

    MutableUserInfo copyUser(UserInfo user);

    default org.talleto.repo.RepoPath createRepoPath(String repoKey, String path) {
        return org.talleto.repo.RepoPathFactory.create(repoKey, path);
    }

    /**
     * The innermost of the nested archive entries, with the path through the outer ones ("a.zip!/b.txt").
     */
    default org.talleto.fs.ZipEntryInfo createArchiveEntry(
            org.apache.commons.compress.archivers.ArchiveEntry[] entries) {
        StringBuilder path = new StringBuilder();
        for (org.apache.commons.compress.archivers.ArchiveEntry entry : entries) {
            path.append(path.length() > 0 ? "!/" : "").append(entry.getName());
        }
        org.apache.commons.compress.archivers.ArchiveEntry last = entries[entries.length - 1];
        String name = last.getName();
        name = name.substring(name.lastIndexOf('/', name.length() - 2) + 1);
        return new org.talleto.fs.ZipEntryInfo(path.toString(), name, last.isDirectory(),
                last.getLastModifiedDate() != null ? last.getLastModifiedDate().getTime() : 0, last.getSize());
    }

    default org.talleto.fs.ZipEntryResourceInfo createZipEntryResource(org.talleto.fs.FileInfo archiveInfo,
            org.talleto.fs.ZipEntryInfo zipEntry, Long size, org.talleto.checksum.ChecksumsInfo checksums) {
        return new org.talleto.fs.ZipEntryResourceInfo(archiveInfo, zipEntry, size, checksums);
    }
}
