// Stand-in for the server core: a search of the module versions stored under a path.
package org.talleto.api.search.deployable;

import org.talleto.repo.RepoPath;

public class VersionUnitSearchControls {

    private final RepoPath pathToSearch;
    private boolean limitSearchResults;

    public VersionUnitSearchControls(RepoPath pathToSearch) {
        this.pathToSearch = pathToSearch;
    }

    public RepoPath getPathToSearch() {
        return pathToSearch;
    }

    public boolean isLimitSearchResults() {
        return limitSearchResults;
    }

    public void setLimitSearchResults(boolean limitSearchResults) {
        this.limitSearchResults = limitSearchResults;
    }
}
