// Stand-in for the server core: the stored items of the repositories, counted in their storage folders.
package org.talleto.storage.fs.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

@Service
public class FileServiceImpl implements FileService {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public int getFilesCount(RepoPath repoPath) {
        File file = stored(repoPath);
        if (file == null || !file.exists()) {
            return 0;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(file.toPath())) {
            return (int) files.filter(Files::isRegularFile).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(RepoPath repoPath) {
        File file = stored(repoPath);
        return file != null && file.exists();
    }

    /**
     * Where the item of the path is stored: in a local repository, a cache or a virtual repository's own storage.
     */
    private File stored(RepoPath repoPath) {
        LocalRepo repo = repositoryService.localOrCachedRepositoryByKey(repoPath.getRepoKey());
        if (repo == null && repositoryService.virtualRepositoryByKey(repoPath.getRepoKey()) != null) {
            repo = repositoryService.virtualRepositoryByKey(repoPath.getRepoKey()).getStorage();
        }
        return repo == null ? null : repo.getFile(repoPath.getPath());
    }
}
