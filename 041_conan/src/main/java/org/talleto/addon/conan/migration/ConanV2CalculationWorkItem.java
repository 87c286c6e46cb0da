/*
 * Identifies one Conan package root queued for V2 migration and pairs its repo path with the job's
 * callbacks. Equality, hash and unique key all come from the path alone, so two items for the same
 * root count as the same work, whatever their delegate.
 */
package org.talleto.addon.conan.migration;

import javax.annotation.Nonnull;

import java.util.Objects;

import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.workqueue.WorkItem;

public class ConanV2CalculationWorkItem extends WorkItem {
    private final RepoPath packageRoot;
    private final ConanV2MigrationJobDelegate delegate;

    public ConanV2CalculationWorkItem(FileInfo packageRoot, ConanV2MigrationJobDelegate delegate) {
        // Only the repo path of the given FileInfo is kept; the FileInfo itself is not retained.
        this.packageRoot = packageRoot.getRepoPath();
        this.delegate = delegate;
    }

    public RepoPath getPackageRoot() {
        return packageRoot;
    }

    public ConanV2MigrationJobDelegate getDelegate() {
        return delegate;
    }

    @Nonnull
    public String getUniqueKey() {
        return getPackageRoot().getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConanV2CalculationWorkItem)) return false;
        ConanV2CalculationWorkItem workItem = (ConanV2CalculationWorkItem) o;
        return Objects.equals(getPackageRoot(), workItem.getPackageRoot());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPackageRoot());
    }
}
