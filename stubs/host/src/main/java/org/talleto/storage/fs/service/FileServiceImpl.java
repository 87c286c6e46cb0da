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
        LocalRepo repo = repositoryService.localOrCachedRepositoryByKey(repoPath.getRepoKey());
        if (repo == null && repositoryService.virtualRepositoryByKey(repoPath.getRepoKey()) != null) {
            repo = repositoryService.virtualRepositoryByKey(repoPath.getRepoKey()).getStorage();
        }
        File file = repo == null ? null : repo.getFile(repoPath.getPath());
        if (file == null || !file.exists()) {
            return 0;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(file.toPath())) {
            return (int) files.filter(Files::isRegularFile).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
