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

    /**
     * Whether the user (an admin, by the user's permissions of the settings, or by a permission target's ACL on the
     * repository) has the permission on the path.
     */
    boolean hasPermission(org.talleto.security.UserInfo user, RepoPath repoPath, ArtifactoryPermission permission);

    /**
     * Whether a permission target's ACL gives the group the permission on the path.
     */
    boolean hasPermission(org.talleto.security.GroupInfo group, RepoPath repoPath, ArtifactoryPermission permission);

    default boolean canRead(org.talleto.security.UserInfo user, RepoPath repoPath) {
        return hasPermission(user, repoPath, ArtifactoryPermission.READ);
    }

    default boolean canAnnotate(org.talleto.security.UserInfo user, RepoPath repoPath) {
        return hasPermission(user, repoPath, ArtifactoryPermission.ANNOTATE);
    }

    default boolean canDeploy(org.talleto.security.UserInfo user, RepoPath repoPath) {
        return hasPermission(user, repoPath, ArtifactoryPermission.DEPLOY);
    }

    default boolean canDelete(org.talleto.security.UserInfo user, RepoPath repoPath) {
        return hasPermission(user, repoPath, ArtifactoryPermission.DELETE);
    }

    default boolean canManage(org.talleto.security.UserInfo user, RepoPath repoPath) {
        return hasPermission(user, repoPath, ArtifactoryPermission.MANAGE);
    }

    default boolean canRead(org.talleto.security.GroupInfo group, RepoPath repoPath) {
        return hasPermission(group, repoPath, ArtifactoryPermission.READ);
    }

    default boolean canAnnotate(org.talleto.security.GroupInfo group, RepoPath repoPath) {
        return hasPermission(group, repoPath, ArtifactoryPermission.ANNOTATE);
    }

    default boolean canDeploy(org.talleto.security.GroupInfo group, RepoPath repoPath) {
        return hasPermission(group, repoPath, ArtifactoryPermission.DEPLOY);
    }

    default boolean canDelete(org.talleto.security.GroupInfo group, RepoPath repoPath) {
        return hasPermission(group, repoPath, ArtifactoryPermission.DELETE);
    }

    default boolean canManage(org.talleto.security.GroupInfo group, RepoPath repoPath) {
        return hasPermission(group, repoPath, ArtifactoryPermission.MANAGE);
    }

    /**
     * Whether the current user has any permission on the repository's root.
     */
    default boolean userHasPermissionsOnRepositoryRoot(String repoKey) {
        RepoPath root = org.talleto.repo.RepoPathFactory.create(repoKey, "");
        return canRead(root) || canDeploy(root) || canAnnotate(root) || canDelete(root) || canManage(root);
    }

    default boolean isBuildBasicRead(String buildName) {
        return isBuildBasicRead(buildName, null, null);
    }
}
