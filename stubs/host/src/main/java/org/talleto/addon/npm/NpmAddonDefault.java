// Stand-in for the server core: its default (unlicensed) npm add-on, which indexes and validates nothing.
package org.talleto.addon.npm;

import org.springframework.stereotype.Component;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

import java.util.Set;

@Component
public class NpmAddonDefault implements NpmAddon {

    @Override
    public void addNpmPackage(FileInfo info, Set<String> deletedDistTagsProps) {
    }

    @Override
    public void handleAddAfterCommit(FileInfo info) {
    }

    @Override
    public void removeNpmPackage(FileInfo info, Set<String> deletedDistTagsProps) {
    }

    @Override
    public void reindexAsync(RepoPath repoPath) {
    }

    @Override
    public NpmMetadataInfo getNpmMetaDataInfo(RepoPath repoPath) {
        return null;
    }

    @Override
    public void validateNpmPackageJson(VfsItem fsItem, MutableStatusHolder statusHolder) {
    }

    @Override
    public String getReadme(String repoPath) {
        return null;
    }

    @Override
    public void handleTags(FileInfo info, Set<String> deletedDistTagsProps) {
    }
}
