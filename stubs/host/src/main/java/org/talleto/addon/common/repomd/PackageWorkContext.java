// Stand-in for the server core: the work context the core hands a package-format library for one repository path;
// setSystem/unsetSystem run the library's storage work as the system user.
package org.talleto.addon.common.repomd;

import org.jalrenor.repomd.WorkContext;
import org.talleto.repo.RepoPath;
import org.talleto.security.AuthenticationHolder;

public class PackageWorkContext implements WorkContext {

    protected final RepoPath repoPath;
    private String previousUser;

    public PackageWorkContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    /**
     * The path the work is about, in its repository.
     */
    public String getContextPath() {
        return repoPath.getPath();
    }

    /**
     * The patterns of external import paths the work may follow; null when it may follow none.
     */
    @javax.annotation.Nullable
    public java.util.List<String> getAllowedImportPrefixes() {
        return null;
    }

    @Override
    public void setSystem() {
        previousUser = AuthenticationHolder.getUsername();
        AuthenticationHolder.setUsername(AuthenticationHolder.SYSTEM);
    }

    @Override
    public void unsetSystem() {
        if (previousUser == null || AuthenticationHolder.ANONYMOUS.equals(previousUser)) {
            AuthenticationHolder.clear();
        } else {
            AuthenticationHolder.setUsername(previousUser);
        }
        previousUser = null;
    }
}
