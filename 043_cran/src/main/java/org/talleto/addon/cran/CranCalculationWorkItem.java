/*
 * Describes one CRAN metadata calculation request by repository path and a full-reindex flag.
 * Equality and hash use both fields, so identical requests compare equal. The unique key maps the
 * path to its directory's PACKAGES file, which is also the key for queued index events.
 */
package org.talleto.addon.cran;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

public class CranCalculationWorkItem extends WorkItem {

    private final RepoPath path;
    private final boolean reindexRequest;

    public CranCalculationWorkItem(RepoPath path, boolean reindexRequest) {
        this.path = path;
        this.reindexRequest = reindexRequest;
    }

    public boolean isReindexRequest() {
        return reindexRequest;
    }

    public RepoPath getPath() {
        return path;
    }

    @Nonnull
    public String getUniqueKey() {
        return getPathPackagesLocation(getPath());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CranCalculationWorkItem)) return false;
        CranCalculationWorkItem that = (CranCalculationWorkItem) o;
        return isReindexRequest() == that.isReindexRequest() &&
                Objects.equals(getPath(), that.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPath(), isReindexRequest());
    }

    static String getPathPackagesLocation(RepoPath repoPath) {
        // The first argument is an unanchored regular expression, so the first match anywhere in
        // the path is removed.
        String pkg = repoPath.getPath().replaceFirst(".temp/", "");
        int nameIdx = pkg.lastIndexOf("/");
        // With repo "r" and ".temp/bin/macosx/pkg.tgz" the key is "r/bin/macosx/PACKAGES". A path
        // with no slash gives nameIdx -1, hence "r/PACKAGES".
        return repoPath.getRepoKey() + "/" + pkg.substring(0, nameIdx + 1) + "PACKAGES";
    }
}
