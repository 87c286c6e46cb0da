// Stand-in for the server core: what the current user may do.
package org.talleto.api.security;

import org.talleto.security.ArtifactoryPermission;

public interface AuthorizationService {

    boolean isAdmin();

    boolean hasPermission(ArtifactoryPermission permission);

    boolean canRead(org.talleto.repo.RepoPath repoPath);

    boolean canDeploy(org.talleto.repo.RepoPath repoPath);

    boolean canDelete(org.talleto.repo.RepoPath repoPath);

    boolean canAnnotate(org.talleto.repo.RepoPath repoPath);

    boolean canManage(org.talleto.repo.RepoPath repoPath);

    /**
     * The name of the user of the current request ("anonymous" when none logged in).
     */
    String currentUsername();

    boolean isAnonymous();
}
