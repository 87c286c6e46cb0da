// Stand-in for the server core's web UI: a row of the diff of two builds (name, status, value or checksum here and
// in the build compared with).
package org.talleto.webapp.wicket.page.build.actionable;

import java.io.Serializable;

import org.talleto.api.build.diff.BuildsDiffStatus;
import org.talleto.repo.RepoPath;

public abstract class BuildsDiffActionableItem implements Serializable {

    public abstract String getName();

    public abstract String getDiffName();

    public abstract BuildsDiffStatus getStatus();

    /**
     * The stored file, where the row is of one that is found; null else.
     */
    public RepoPath getRepoPath() {
        return null;
    }
}
