// Stand-in for the server core: the work context of a package format's repository calls (the path worked on, and
// running as the system user on demand).
package org.talleto.addon.common.repomd;

import org.jalrenor.repomd.WorkContext;
import org.talleto.repo.RepoPath;
import org.talleto.security.AuthenticationHolder;

public abstract class PackageWorkContext implements WorkContext {

    private final RepoPath repoPath;
    private final ThreadLocal<String> userBeforeSystem = new ThreadLocal<>();

    protected PackageWorkContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }

    public RepoPath getRepoPath() {
        return repoPath;
    }

    @Override
    public void setSystem() {
        userBeforeSystem.set(AuthenticationHolder.getUsername());
        AuthenticationHolder.setUsername(AuthenticationHolder.SYSTEM);
    }

    @Override
    public void unsetSystem() {
        AuthenticationHolder.setUsername(userBeforeSystem.get());
        userBeforeSystem.remove();
    }
}
