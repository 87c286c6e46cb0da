/*
 * Wraps a repository path as a work item whose equality, hash code and unique key all come from
 * that path, so two items for the same cookbook path are equal and share one key.
 */
package org.talleto.addon.chef.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

/**
 * Work item identified by the path of a cookbook.
 *
 */
public class ChefCookbookWorkItem extends WorkItem {
    private final RepoPath path;

    public ChefCookbookWorkItem(@Nonnull RepoPath path) {
        this.path = path;
    }

    public RepoPath getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null ||  getClass() != o.getClass()) {
            return false;
        }

        ChefCookbookWorkItem that = (ChefCookbookWorkItem) o;

        return path.equals(that.path);

    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Nonnull
    public String getUniqueKey() {
        return path.toString();
    }
}
