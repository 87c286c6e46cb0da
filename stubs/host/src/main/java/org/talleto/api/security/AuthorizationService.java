// Stand-in for the server core: what the current user may do.
package org.talleto.api.security;

import org.talleto.repo.RepoPath;
import org.talleto.security.ArtifactoryPermission;

public interface AuthorizationService {

    boolean isAdmin();

    boolean hasPermission(ArtifactoryPermission permission);

    String currentUsername();

    boolean isAnonymous();

    boolean isAnonAccessEnabled();

    boolean canRead(RepoPath repoPath);

    boolean canDeploy(RepoPath repoPath);

    boolean canDelete(RepoPath repoPath);

    boolean canAnnotate(RepoPath repoPath);

    boolean canManage(RepoPath repoPath);
}
