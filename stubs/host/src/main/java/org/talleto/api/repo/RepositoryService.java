// Stand-in for the server core: the repositories and their configuration.
package org.talleto.api.repo;

import java.util.List;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;

public interface RepositoryService {

    /**
     * A local repository, or a remote repository's cache ("<remote key>-cache"); null if none.
     */
    LocalRepoDescriptor localOrCachedRepoDescriptorByKey(String key);

    LocalRepoDescriptor localRepoDescriptorByKey(String key);

    RemoteRepoDescriptor remoteRepoDescriptorByKey(String key);

    VirtualRepoDescriptor virtualRepoDescriptorByKey(String key);

    /**
     * Any repository of the key (local, cache, remote or virtual); null if none.
     */
    RepoDescriptor repoDescriptorByKey(String key);

    List<RepoDescriptor> getAllRepoDescriptors();

    boolean exists(org.talleto.repo.RepoPath repoPath);

    /**
     * The stored file of the path, null when there is none.
     */
    org.talleto.fs.FileInfo getFileInfo(org.talleto.repo.RepoPath repoPath);

    /**
     * The download statistics of the stored file; null when none are kept (the stand-in keeps none).
     */
    default org.talleto.fs.StatsInfo getStatsInfo(org.talleto.repo.RepoPath repoPath) {
        return null;
    }

    /**
     * The content of a stored file; a handle with no stream (null) when there is none.
     */
    org.talleto.resource.ResourceStreamHandle getResourceStreamHandle(org.talleto.repo.RepoPath repoPath);

    /**
     * The stored file's text (UTF-8); empty when there is no such file.
     */
    String getStringContent(org.talleto.repo.RepoPath repoPath);

    /**
     * Stores the content at the path; the storage interceptors are told after.
     */
    org.talleto.fs.FileInfo deploy(org.talleto.repo.RepoPath repoPath, java.io.InputStream content)
            throws java.io.IOException;

    /**
     * Stores the content at the path with the properties it is deployed with (replacing those of the same names);
     * the storage interceptors are told before and after.
     */
    org.talleto.fs.FileInfo deploy(org.talleto.repo.RepoPath repoPath, java.io.InputStream content,
            org.talleto.md.Properties properties) throws java.io.IOException;

    /**
     * Deletes the file or folder; the storage interceptors are told of every file deleted.
     */
    org.talleto.api.common.BasicStatusHolder undeploy(org.talleto.repo.RepoPath repoPath);

    /**
     * Expires the cached item (or the cached items under the folder) of a remote repository's cache: it is fetched
     * again on its next request (the stand-in drops it from the cache). The path may name the remote or its cache.
     */
    void zap(org.talleto.repo.RepoPath repoPath);

    default org.talleto.api.common.BasicStatusHolder undeploy(org.talleto.repo.RepoPath repoPath,
            boolean calcMavenMetadata) {
        return undeploy(repoPath);
    }

    default org.talleto.api.common.BasicStatusHolder undeploy(org.talleto.repo.RepoPath repoPath,
            boolean calcMavenMetadata, boolean pruneEmptyFolders) {
        return undeploy(repoPath);
    }

    /**
     * Moves the item or folder: into the target when the target is a folder (merging with what is there), else to
     * the target path.
     */
    org.talleto.api.common.MoveMultiStatusHolder move(org.talleto.repo.RepoPath from, org.talleto.repo.RepoPath to,
            boolean dryRun, boolean suppressLayouts, boolean failFast);

    /**
     * The files and folders directly in the folder (none when it is no folder).
     */
    List<org.talleto.fs.ItemInfo> getChildren(org.talleto.repo.RepoPath repoPath);

    List<String> getChildrenNames(org.talleto.repo.RepoPath repoPath);

    /**
     * The virtual repositories that hold the repository (a cache: its remote), directly or through other virtuals.
     */
    List<VirtualRepoDescriptor> getVirtualReposContainingRepo(RepoDescriptor repoDescriptor);

    List<org.talleto.descriptor.repo.LocalRepoDescriptor> getLocalRepoDescriptors();

    List<RemoteRepoDescriptor> getRemoteRepoDescriptors();

    /**
     * The properties of the item.
     */
    default org.talleto.md.Properties getProperties(org.talleto.repo.RepoPath repoPath) {
        return org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.api.properties.PropertiesService.class)
                .getProperties(repoPath);
    }

    List<VirtualRepoDescriptor> getVirtualRepoDescriptors();

    default String getStringContent(org.talleto.fs.FileInfo fileInfo) {
        return getStringContent(fileInfo.getRepoPath());
    }

    /**
     * The local repositories (no caches) that the current user may deploy to.
     */
    default List<org.talleto.descriptor.repo.LocalRepoDescriptor> getDeployableRepoDescriptors() {
        org.talleto.api.security.AuthorizationService authService =
                org.talleto.api.context.ContextHelper.get().getAuthorizationService();
        List<org.talleto.descriptor.repo.LocalRepoDescriptor> result = new java.util.ArrayList<>();
        for (org.talleto.descriptor.repo.LocalRepoDescriptor descriptor : getLocalRepoDescriptors()) {
            if (authService.canDeploy(org.talleto.repo.RepoPathFactory.create(descriptor.getKey(), ""))) {
                result.add(descriptor);
            }
        }
        return result;
    }

    /**
     * Copies each item to the same path in the target repository (the stand-in adds none of the properties).
     */
    org.talleto.api.common.MoveMultiStatusHolder copy(java.util.Set<org.talleto.repo.RepoPath> pathsToCopy,
            String targetLocalRepoKey, org.talleto.md.Properties properties, boolean dryRun, boolean failFast);

    /**
     * Moves each item to the same path in the target repository (the stand-in adds none of the properties).
     */
    org.talleto.api.common.MoveMultiStatusHolder move(java.util.Set<org.talleto.repo.RepoPath> pathsToMove,
            String targetLocalRepoKey, org.talleto.md.Properties properties, boolean dryRun, boolean failFast);

    /**
     * Takes the repositories of the configuration as last saved (another node saved it); the repositories here follow
     * each save already, so there is nothing to read again.
     */
    default void reloadConfigurationLazy() {
    }

    /**
     * The module of the item by its repository's layout; not valid when the path does not match it (or the repository
     * has no layout).
     */
    default org.talleto.api.module.ModuleInfo getItemModuleInfo(org.talleto.repo.RepoPath repoPath) {
        RepoDescriptor descriptor = repoDescriptorByKey(repoPath.getRepoKey());
        org.talleto.descriptor.repo.RepoLayout layout = descriptor == null ? null : descriptor.getRepoLayout();
        return layout == null ? new org.talleto.api.module.ModuleInfo(null, null, null)
                : org.talleto.api.module.ModuleInfoUtils.moduleInfoFromArtifactPath(repoPath.getPath(), layout);
    }
}
