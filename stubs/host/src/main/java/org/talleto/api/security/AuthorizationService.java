// Stand-in for the server core: what the current user may do.
package org.talleto.api.security;

import org.talleto.repo.RepoPath;
import org.talleto.security.ArtifactoryPermission;

public interface AuthorizationService {

    boolean isAdmin();

    boolean hasPermission(ArtifactoryPermission permission);

    String currentUsername();

    boolean isAnonAccessEnabled();

    boolean canRead(RepoPath repoPath);

    boolean canDeploy(RepoPath repoPath);

    boolean canDelete(RepoPath repoPath);

    boolean canAnnotate(RepoPath repoPath);

    boolean canManage(RepoPath repoPath);

    /**
     * Whether the request has a user (the anonymous user too).
     */
    default boolean isAuthenticated() {
        return currentUsername() != null;
    }

    default boolean isAnonymous() {
        return org.talleto.security.AuthenticationHolder.ANONYMOUS.equals(currentUsername());
    }
}
