// Stand-in for the server core: a stored folder downloaded as one archive.
package org.talleto.api.download;

import org.jalrenor.common.archive.ArchiveType;
import org.talleto.download.FolderDownloadException;
import org.talleto.repo.RepoPath;

public interface FolderDownloadService {

    /**
     * The folder's files (those the current user may read) as an archive, paths relative to the folder; checksum
     * files (.sha1, .md5...) only when asked. Throws (404) for a folder that doesn't exist.
     */
    FolderDownloadResult downloadFolderNoLimit(RepoPath folder, ArchiveType archiveType, boolean includeChecksumFiles)
            throws FolderDownloadException;

    /**
     * As downloadFolderNoLimit (the stand-in sets no limit on concurrent folder downloads or their size).
     */
    default FolderDownloadResult downloadFolder(RepoPath folder, ArchiveType archiveType, boolean includeChecksumFiles)
            throws FolderDownloadException {
        return downloadFolderNoLimit(folder, archiveType, includeChecksumFiles);
    }
}
