// Stand-in for the server core: the npm add-on as the core calls it (indexing on storage events, reindex, package
// view, package.json validation).
package org.talleto.addon.npm;

import org.talleto.addon.Addon;
import org.talleto.api.repo.exception.MetadataVerificationException;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.sapi.fs.VfsItem;

import java.util.Set;

public interface NpmAddon extends Addon {

    void addNpmPackage(FileInfo info, Set<String> deletedDistTagsProps);

    void handleAddAfterCommit(FileInfo info);

    void removeNpmPackage(FileInfo info, Set<String> deletedDistTagsProps);

    void reindexAsync(RepoPath repoPath);

    NpmMetadataInfo getNpmMetaDataInfo(RepoPath repoPath);

    void validateNpmPackageJson(VfsItem fsItem, MutableStatusHolder statusHolder) throws MetadataVerificationException;

    String getReadme(String repoPath);

    void handleTags(FileInfo info, Set<String> deletedDistTagsProps);
}
