// Stand-in for the server core's web UI: a folder item that shows another (compacted) folder's path.
package org.talleto.webapp.actionable;

import org.talleto.repo.RepoPath;

public interface CannonicalEnabledActionableFolder {

    RepoPath getCanonicalPath();
}
