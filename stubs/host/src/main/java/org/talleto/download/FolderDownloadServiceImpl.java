// Stand-in for the server core: a stored folder downloaded as one archive, built in memory from the files of a tree
// walk that applies the repository's patterns and the current user's read permission.
package org.talleto.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.api.download.FolderDownloadService;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;
import org.talleto.storage.fs.tree.TreeBrowsingCriteriaBuilder;

@Service
public class FolderDownloadServiceImpl implements FolderDownloadService {

    @Override
    public FolderDownloadResult downloadFolderNoLimit(RepoPath folder, ArchiveType archiveType,
            boolean includeChecksumFiles) throws FolderDownloadException {
        ItemNode root = new ItemTree(folder, new TreeBrowsingCriteriaBuilder().applyRepoIncludeExclude()
                .applySecurity().build()).getRootNode();
        if (root == null || !root.isFolder()) {
            throw new FolderDownloadException("Folder '" + folder + "' not found", 404);
        }
        LocalRepo repo = ContextHelper.get().beanForType(InternalRepositoryService.class)
                .localOrCachedRepositoryByKey(folder.getRepoKey());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ArchiveOutputStream out = ArchiveUtils.createArchiveOutputStream(archive, archiveType)) {
            write(out, repo, root, folder.getPath(), archiveType, includeChecksumFiles);
            out.finish();
        } catch (IOException e) {
            throw new FolderDownloadException("Failed to archive '" + folder + "': " + e.getMessage(), 500);
        }
        return new FolderDownloadResult(new ByteArrayInputStream(archive.toByteArray()));
    }

    private void write(ArchiveOutputStream out, LocalRepo repo, ItemNode node, String rootPath, ArchiveType archiveType,
            boolean includeChecksumFiles) throws IOException {
        if (node.isFolder()) {
            for (ItemNode child : node.getChildren()) {
                write(out, repo, child, rootPath, archiveType, includeChecksumFiles);
            }
            return;
        }
        String path = node.getRepoPath().getPath();
        if (!includeChecksumFiles && path.matches(".*\\.(sha1|sha256|md5)$")) {
            return;
        }
        File file = repo.getFile(path);
        String relative = rootPath.isEmpty() ? path : path.substring(rootPath.length() + 1);
        out.putArchiveEntry(ArchiveUtils.createArchiveEntry(relative, archiveType, file.length()));
        Files.copy(file.toPath(), out);
        out.closeArchiveEntry();
    }
}
