package org.talleto.addon.composer.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

/**
 * A work item which represents a deployed composer package, or the repository to reindex.
 */
public class ComposerPackageWorkItem extends WorkItem {

    private final RepoPath path;
    private final String baseUrl;

    public ComposerPackageWorkItem(RepoPath path, String baseUrl) {
        this.path = path;
        this.baseUrl = baseUrl;
    }

    public RepoPath getPath() {
        return path;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return path.toPath();
    }
}
