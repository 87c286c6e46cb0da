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

    /**
     * Whether the current user is not one the users service keeps (e.g. known to an outside realm only).
     */
    default boolean isTransientUser() {
        String username = currentUsername();
        if (username == null || isAnonymous() || org.talleto.security.AuthenticationHolder.SYSTEM.equals(username)) {
            return false;
        }
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.security.UserGroupServiceImpl.class).findUser(username, false) == null;
    }

    /**
     * Builds: whoever may read may read any build, whoever may deploy may upload one, whoever may delete may delete one.
     */
    default boolean isBuildBasicRead(String buildName, String buildNumber, String buildStarted) {
        return hasPermission(ArtifactoryPermission.READ);
    }

    default boolean canUploadBuild(String buildName, String buildNumber) {
        return hasPermission(ArtifactoryPermission.DEPLOY);
    }

    default boolean canDeleteBuild(String buildName) {
        return hasPermission(ArtifactoryPermission.DELETE);
    }
}
