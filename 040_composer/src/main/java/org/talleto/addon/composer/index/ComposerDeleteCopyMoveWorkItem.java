/*
 * Holds a repository path, a base URL and a package name for one deleted, copied or moved Composer
 * item. Equality and hashing use only the path and package name, so two items that differ only in
 * base URL count as equal.
 */
package org.talleto.addon.composer.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

/**
 * A work item which represents a deleted or copied/moved composer item.
 */
public class ComposerDeleteCopyMoveWorkItem extends WorkItem {

    private final RepoPath path;
    private final String baseUrl;
    private final String packageName;

    public ComposerDeleteCopyMoveWorkItem(RepoPath path, String baseUrl, String packageName) {
        this.path = path;
        this.baseUrl = baseUrl;
        this.packageName = packageName;
    }

    public RepoPath getPath() {
        return path;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComposerDeleteCopyMoveWorkItem that = (ComposerDeleteCopyMoveWorkItem) o;

        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
    }

    @Override
    public int hashCode() {
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        return result;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        // The key comes from the path alone, so two items with the same path but different package
        // names share a key even though equals tells them apart.
        return path.toPath();
    }
}
