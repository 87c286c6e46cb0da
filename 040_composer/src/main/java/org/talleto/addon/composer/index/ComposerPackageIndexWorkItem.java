package org.talleto.addon.composer.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

/**
 * A work item which represents the indexing of one composer package (by name) and of its repository.
 */
public class ComposerPackageIndexWorkItem extends WorkItem {

    private final String name;
    private final RepoPath path;
    private final String baseUrl;

    public ComposerPackageIndexWorkItem(String name, RepoPath path, String baseUrl) {
        this.name = name;
        this.path = path;
        this.baseUrl = baseUrl;
    }

    public String getName() {
        return name;
    }

    public RepoPath getPath() {
        return path;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The package index is rebuilt from all of the package's artifacts in the repository, so one package of one
     * repository is one piece of work, whichever artifact asked for it.
     */
    @Nonnull
    @Override
    public String getUniqueKey() {
        return path.getRepoKey() + ":" + name;
    }
}
