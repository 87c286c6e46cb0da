// Stand-in for the server core: the repositories themselves, for the server's own use.
package org.talleto.repo.service;

import java.io.IOException;

import org.talleto.api.repo.RepositoryService;
import org.talleto.fs.RepoResource;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.SaveResourceContext;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ResourceStreamHandle;

public interface InternalRepositoryService extends RepositoryService {

    RemoteRepo remoteRepositoryByKey(String key);

    /**
     * A local repository, or a remote repository's cache (by the cache's key or the remote's); null if none.
     */
    LocalRepo localOrCachedRepositoryByKey(String key);

    /**
     * The stream of a resource the remote repository found (from its cache).
     */
    ResourceStreamHandle getResourceStreamHandle(InternalRequestContext context, Repo repo, RepoResource resource)
            throws IOException, org.talleto.api.repo.exception.RepoRejectException;

    /**
     * Any repository (local, cache, remote or virtual) of that key; null if none.
     */
    Repo repositoryByKey(String key);

    /**
     * The item (file or folder) of the path, to change.
     */
    default org.talleto.storage.fs.MutableVfsItem getMutableItem(RepoPath repoPath) {
        return new org.talleto.storage.fs.MutableVfsItem() {
            @Override
            public RepoPath getRepoPath() {
                return repoPath;
            }

            @Override
            public boolean isFile() {
                return !getFileInfo(repoPath).isFolder();
            }

            @Override
            public void addWatch(org.talleto.fs.MutableWatcherInfo watch) {
                org.talleto.api.context.ContextHelper.get()
                        .beanForType(org.talleto.storage.fs.service.WatchesService.class).addWatch(repoPath, watch);
            }
        };
    }

    /**
     * A local repository (not a cache); null if none.
     */
    LocalRepo localRepositoryByKey(String key);

    VirtualRepo virtualRepositoryByKey(String key);

    /**
     * The repository that stores the items of the key: a local repository, a cache, or a virtual's own storage.
     */
    org.talleto.repo.StoringRepo storingRepositoryByKey(String key);

    /**
     * Whether the virtual repository saved an item (file or folder) itself at the path.
     */
    boolean virtualItemExists(RepoPath repoPath);

    /**
     * Puts the local repository's configuration in place of the one of its key.
     */
    void saveLocalRepoDescriptor(org.talleto.descriptor.repo.LocalRepoDescriptor descriptor);

    /**
     * Creates the repository of the configuration, or updates the one of its key. Every RepoConfigChangeInterceptor
     * bean is asked first; when one throws, nothing is saved.
     */
    void saveRepoConfig(org.talleto.model.RepoConfig config);

    /**
     * Deletes the repository of the key from the configuration (its stored files stay), asking the interceptors
     * first as saveRepoConfig does.
     */
    void deleteRepoConfig(String key);

    /**
     * Whether a local repository or cache holds the item.
     */
    boolean exists(RepoPath repoPath);

    /**
     * The stream of an item stored in a local repository, cache or virtual repository.
     */
    @Override
    ResourceStreamHandle getResourceStreamHandle(RepoPath repoPath);

    /**
     * The entries of a stored tar.gz file.
     */
    org.apache.commons.compress.archivers.ArchiveInputStream archiveInputStream(RepoPath repoPath)
            throws java.io.IOException;

    /**
     * Creates the folder (and its parents) in a local or cache repository.
     */
    /**
     * Makes the folder; whether it was not there before.
     */
    boolean mkdirs(RepoPath folder);

    /**
     * Stores the content at the resource's path in the repository (a virtual repository keeps it in its own
     * storage).
     */
    RepoResource saveResource(Repo repo, SaveResourceContext context) throws IOException, RepoRejectException;

    /**
     * Stores the content at the path without telling the storage interceptors (for what the core computes).
     */
    org.talleto.fs.FileInfo saveFileInternal(RepoPath repoPath, java.io.InputStream content)
            throws IOException, RepoRejectException;

    /**
     * Deletes the file or folder (the storage interceptors are told); calcMavenMetadata has no effect here.
     */
    org.talleto.api.common.BasicStatusHolder undeploy(RepoPath repoPath, boolean calcMavenMetadata);

    /**
     * Deletes the file or folder (a whole repository's content for its root), as undeploy does.
     */
    default org.talleto.api.common.BasicStatusHolder undeployMultiTransaction(RepoPath repoPath) {
        return undeploy(repoPath);
    }

    /**
     * Moves the file or folder, with the properties; the storage interceptors are told of each file.
     */
    org.talleto.api.common.BasicStatusHolder move(RepoPath from, RepoPath to);

    /**
     * Copies the file or folder, with the properties; the storage interceptors are told of each file.
     */
    org.talleto.api.common.BasicStatusHolder copy(RepoPath from, RepoPath to);

    /**
     * Imports the files under the folder into the repository; the import interceptors are told of each file.
     */
    org.talleto.api.common.BasicStatusHolder importFrom(java.io.File folder, String repoKey);

    /**
     * The virtual repositories that resolve the repository among their members.
     */
    java.util.List<org.talleto.descriptor.repo.VirtualRepoDescriptor> getVirtualReposContainingRepo(
            org.talleto.descriptor.repo.RepoDescriptor repo);

    /**
     * The virtual repositories that resolve the repository among their members, nested virtuals flattened (the
     * stand-in resolves every depth).
     */
    default java.util.List<org.talleto.descriptor.repo.VirtualRepoDescriptor> getVirtualReposContainingRepo(
            org.talleto.descriptor.repo.RepoDescriptor repo, int depth) {
        return getVirtualReposContainingRepo(repo);
    }

    /**
     * Everything under the folder (files and folders, at every depth); empty when there is no such folder.
     */
    default java.util.List<org.talleto.fs.ItemInfo> getChildrenDeeply(RepoPath folder) {
        java.util.List<org.talleto.fs.ItemInfo> items = new java.util.ArrayList<>();
        for (org.talleto.fs.ItemInfo child : getChildren(folder)) {
            items.add(child);
            if (child.isFolder()) {
                items.addAll(getChildrenDeeply(child.getRepoPath()));
            }
        }
        return items;
    }

    /**
     * Moves the item (a file, or a folder with everything under it) to the target path, into it when the target is
     * a folder; the storage interceptors are told after.
     */
    org.talleto.api.common.MoveMultiStatusHolder move(RepoPath from, RepoPath to, boolean dryRun,
            boolean suppressLayouts, boolean failFast);

    /**
     * Copies the item like move, leaving the source in place.
     */
    org.talleto.api.common.MoveMultiStatusHolder copy(RepoPath from, RepoPath to, boolean dryRun,
            boolean suppressLayouts, boolean failFast);

    /**
     * Whether the current user may see the item.
     */
    boolean isRepoPathVisible(RepoPath repoPath);

    /**
     * The local repositories (no caches).
     */
    java.util.List<org.talleto.descriptor.repo.LocalRepoDescriptor> getLocalRepoDescriptors();

    /**
     * The configuration of a local or remote repository, or null.
     */
    default org.talleto.model.RealRepoConfig repoConfigByKey(String key) {
        org.talleto.descriptor.repo.RepoDescriptor descriptor = repoDescriptorByKey(key);
        if (descriptor instanceof org.talleto.descriptor.repo.LocalRepoDescriptor) {
            return localOrFederatedRepoConfigByKey(key);
        }
        return descriptor instanceof org.talleto.descriptor.repo.RemoteRepoDescriptor
                ? new org.talleto.model.RealRepoConfig(key, org.talleto.repo.RepoDetailsType.REMOTE, descriptor.getType())
                : null;
    }

    /**
     * The configuration of a local repository, or null.
     */
    default org.talleto.model.LocalConfig localOrFederatedRepoConfigByKey(String key) {
        org.talleto.descriptor.repo.LocalRepoDescriptor descriptor = localRepoDescriptorByKey(key);
        return descriptor == null ? null : new org.talleto.model.LocalConfig(key, descriptor.getType());
    }

    /**
     * Whether the folder holds anything.
     */
    default boolean hasChildren(RepoPath repoPath) {
        return !getChildrenNames(repoPath).isEmpty();
    }

    /**
     * Deletes the stored items (no storage events, no trash).
     */
    void delete(java.util.Set<RepoPath> repoPaths);

    /**
     * Deletes what a virtual repository saved itself at the path.
     */
    void zapFileFromVirtual(RepoPath repoPath);

    /**
     * Stores each file's content at its path, as saveFileInternal does.
     */
    void saveFilesInternal(java.util.List<org.jalrenor.security.util.Pair<RepoPath, java.io.File>> files);

    /**
     * Makes what the virtual repository saved itself at the path fresh again, if it is there.
     */
    void unexpireIfExists(VirtualRepo virtualRepo, String path);

    java.util.List<VirtualRepo> getVirtualRepositories();

    java.util.List<String> getAllRepoKeys();

    /**
     * The local repository of the path's key.
     */
    LocalRepo getLocalRepository(RepoPath repoPath);

    /**
     * Gives the item these properties instead of those it had.
     */
    default void setProperties(RepoPath repoPath, org.talleto.md.Properties properties) {
        org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.api.properties.PropertiesService.class)
                .setProperties(repoPath, properties, false);
    }

    /**
     * The file's or folder's info; null when there is no such item.
     */
    default org.talleto.fs.ItemInfo getItemInfo(RepoPath repoPath) {
        org.talleto.fs.FileInfo file = getFileInfo(repoPath);
        if (file != null || !exists(repoPath)) {
            return file;
        }
        return org.talleto.model.xstream.fs.ItemInfoImpl.of(localOrCachedRepositoryByKey(repoPath.getRepoKey()),
                repoPath);
    }

    /**
     * The descriptor of a local (federated ones are locals here) or cache repository.
     */
    default org.talleto.descriptor.repo.LocalRepoDescriptor localFederatedOrCachedRepoDescriptorByKey(String key) {
        return localOrCachedRepoDescriptorByKey(key);
    }

    /**
     * A stored folder's information; ItemNotFoundRuntimeException when there is no such folder.
     */
    default org.talleto.fs.FolderInfo getFolderInfo(RepoPath repoPath) {
        LocalRepo repo = localOrCachedRepositoryByKey(repoPath.getRepoKey());
        if (repo == null || !repo.getFile(repoPath.getPath()).isDirectory()) {
            throw new org.talleto.api.repo.exception.ItemNotFoundRuntimeException("Folder not found: " + repoPath);
        }
        return org.talleto.model.xstream.fs.ItemInfoImpl.of(repo, repoPath);
    }

    /**
     * When and by whom an item's properties were last changed.
     */
    default org.talleto.storage.fs.service.ItemMetaInfo getItemMetaInfo(RepoPath repoPath) {
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.storage.fs.service.NodeMetaInfoService.class).getNodeMetaInfo(repoPath);
    }

    default org.talleto.storage.fs.service.ItemMetaInfo getItemMetaInfo(org.talleto.fs.ItemInfo itemInfo) {
        return getItemMetaInfo(itemInfo.getRepoPath());
    }

    /**
     * Whether the path is in a local or cache repository and passes its include and exclude patterns.
     */
    default boolean isLocalOrCachedRepoPathAccepted(RepoPath repoPath) {
        LocalRepo repo = localOrCachedRepositoryByKey(repoPath.getRepoKey());
        if (repo == null) {
            return false;
        }
        String path = repoPath.getPath();
        if (path == null || path.isEmpty()) {
            return true;
        }
        org.talleto.descriptor.repo.RepoDescriptor descriptor = repoDescriptorByKey(repoPath.getRepoKey());
        String includes = descriptor == null ? "**/*" : descriptor.getIncludesPattern();
        String excludes = descriptor == null ? "" : descriptor.getExcludesPattern();
        boolean included = java.util.Arrays.stream(includes.split(","))
                .anyMatch(pattern -> org.jalrenor.common.PathMatcher.matches(pattern.trim(), path));
        boolean excluded = !excludes.isEmpty() && java.util.Arrays.stream(excludes.split(","))
                .anyMatch(pattern -> org.jalrenor.common.PathMatcher.matches(pattern.trim(), path));
        return included && !excluded;
    }

    /**
     * The descriptor of a local or cache repository (this core has no distribution repositories), or null.
     */
    default org.talleto.descriptor.repo.LocalRepoDescriptor localCachedOrDistributionRepoDescriptorByKey(String key) {
        org.talleto.descriptor.repo.RepoDescriptor descriptor = repoDescriptorByKey(key);
        return descriptor instanceof org.talleto.descriptor.repo.LocalRepoDescriptor
                ? (org.talleto.descriptor.repo.LocalRepoDescriptor) descriptor : null;
    }

    /**
     * Adds the repository of the configuration, or takes the configuration for the repository of its key (a local,
     * remote, virtual or release bundles repository); nothing when it is the configuration already held.
     */
    void saveRepoDescriptor(org.talleto.descriptor.repo.RepoDescriptor descriptor);

    /**
     * Removes the repository and everything stored in it (a remote's cache too); an error (404) when there is none.
     */
    org.talleto.api.common.BasicStatusHolder removeRepository(String repoKey);

    /**
     * The file last modified at or under the path; null when there is no file.
     */
    default org.talleto.fs.ItemInfo getLastModified(RepoPath repoPath) {
        org.talleto.fs.ItemInfo file = getFileInfo(repoPath);
        if (file != null) {
            return file;
        }
        org.talleto.fs.ItemInfo last = null;
        for (org.talleto.fs.ItemInfo item : getChildrenDeeply(repoPath)) {
            if (!item.isFolder() && (last == null || item.getLastModified() > last.getLastModified())) {
                last = item;
            }
        }
        return last;
    }

    /**
     * The files of the local repositories and caches whose checksum of the type, as the client gave it, differs from
     * the actual one.
     */
    default java.util.List<org.talleto.fs.FileInfo> searchFilesWithBadChecksum(org.talleto.checksum.ChecksumType type) {
        java.util.List<org.talleto.fs.FileInfo> files = new java.util.ArrayList<>();
        for (org.talleto.descriptor.repo.RepoDescriptor repo : getAllRepoDescriptors()) {
            if (repo instanceof org.talleto.descriptor.repo.LocalRepoDescriptor) {
                for (org.talleto.fs.ItemInfo item : getChildrenDeeply(
                        org.talleto.repo.RepoPathFactory.create(repo.getKey(), ""))) {
                    org.talleto.fs.FileInfo file = item.isFolder() ? null : getFileInfo(item.getRepoPath());
                    org.talleto.checksum.ChecksumInfo checksum = file == null ? null
                            : file.getChecksumsInfo().getChecksumInfo(type);
                    if (checksum != null && checksum.getOriginal() != null
                            && !checksum.getOriginal().equals(checksum.getActual())) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    /**
     * The release bundles repository of that key; null when there is none.
     */
    default org.talleto.repo.ReleaseBundlesRepo releaseBundleRepositoryByKey(String key) {
        Repo repo = repositoryByKey(key);
        return repo instanceof org.talleto.repo.ReleaseBundlesRepo ? (org.talleto.repo.ReleaseBundlesRepo) repo : null;
    }

    /**
     * The repository that a deploy to the key goes to: a local itself, a virtual its default deployment repository
     * (null when it has none), a remote none (null).
     *
     * @throws org.talleto.util.DoesNotExistException when there is no repository of that key
     */
    default String getDefaultDeploymentRepoKey(String repoKey) {
        org.talleto.descriptor.repo.RepoDescriptor descriptor = repoDescriptorByKey(repoKey);
        if (descriptor == null) {
            throw new org.talleto.util.DoesNotExistException("Repository " + repoKey + " does not exist");
        }
        if (descriptor instanceof org.talleto.descriptor.repo.VirtualRepoDescriptor) {
            org.talleto.descriptor.repo.LocalRepoDescriptor deploy =
                    ((org.talleto.descriptor.repo.VirtualRepoDescriptor) descriptor).getDefaultDeploymentRepo();
            return deploy == null ? null : deploy.getKey();
        }
        return descriptor instanceof org.talleto.descriptor.repo.LocalRepoDescriptor ? repoKey : null;
    }
}
