// Stand-in for the server core: a stored item as the storage layer hands it to the core's checks.
package org.talleto.sapi.fs;

import org.talleto.repo.RepoPath;

public interface VfsItem {

    RepoPath getRepoPath();

    boolean isFile();

    default String getRepoKey() {
        return getRepoPath().getRepoKey();
    }

    /**
     * The path of the item in its repository.
     */
    default String getPath() {
        return getRepoPath().getPath();
    }

    default String getName() {
        return getRepoPath().getName();
    }

    /**
     * What is known of the stored item; null when nothing is stored there.
     */
    default org.talleto.fs.ItemInfo getInfo() {
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.repo.service.InternalRepositoryService.class).getFileInfo(getRepoPath());
    }

    default org.talleto.md.Properties getProperties() {
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.properties.PropertiesService.class).getProperties(getRepoPath());
    }
}
