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

    /**
     * Whether that user may read the path.
     */
    boolean canRead(org.talleto.security.UserInfo user, RepoPath repoPath);

    boolean canDeploy(RepoPath repoPath);

    boolean canDelete(RepoPath repoPath);

    boolean canAnnotate(RepoPath repoPath);

    /**
     * Whether the user may deploy to some local repository.
     */
    default boolean canDeployToLocalRepository() {
        return org.talleto.api.context.ContextHelper.get().getRepositoryService().getLocalRepoDescriptors().stream()
                .anyMatch(repo -> canDeploy(org.talleto.repo.RepoPathFactory.create(repo.getKey(), "")));
    }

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
