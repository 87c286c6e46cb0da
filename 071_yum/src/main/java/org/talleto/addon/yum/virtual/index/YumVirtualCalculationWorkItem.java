/*
 * Holds a repository folder and a request context for a yum virtual index calculation. The
 * constructor normalizes the path, so a trigger from an index file and a trigger from its folder
 * yield equal items with the same key. Equality, hash code and key use only the path, and the
 * request context is ignored.
 */
package org.talleto.addon.yum.virtual.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;
import org.talleto.request.RequestContext;

/**
 * Async work item for generating yum virtual index calculation
 */
public class YumVirtualCalculationWorkItem extends WorkItem {
    private final RepoPath path;
    private final RequestContext requestContext;

    public YumVirtualCalculationWorkItem(RepoPath path, RequestContext requestContext) {
        // For example, a/repodata/primary.xml.gz ends with .gz, so the item keeps a/repodata. A
        // path with none of the four endings is kept as is.
        if (pathPointsToIndexFile(path)) {
            this.path = path.getParent();
        } else {
            this.path = path;
        }
        this.requestContext = requestContext;
    }

    public RepoPath getPath() {
        return path;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    private boolean pathPointsToIndexFile(RepoPath repoPath) {
        String filePath = repoPath.getPath();
        return filePath.endsWith(".xml") ||
                filePath.endsWith(".gz") ||
                filePath.endsWith(".bz2") ||
                filePath.endsWith(".xz");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses, unlike a getClass comparison.
        if (!(o instanceof YumVirtualCalculationWorkItem)) {
            return false;
        }

        YumVirtualCalculationWorkItem that = (YumVirtualCalculationWorkItem) o;

        return getPath() != null ? getPath().equals(that.getPath()) : that.getPath() == null;
    }

    @Override
    public int hashCode() {
        return getPath() != null ? getPath().hashCode() : 0;
    }

    @Nonnull
    public String getUniqueKey() {
        return path.toPath();
    }
}
