// Stand-in for the server core: permissions from the settings. user.<name>.password, user.<name>.admin and
// user.<name>.permissions (comma-separated READ, DEPLOY, DELETE, ANNOTATE, MANAGE, on every repository) give the
// users; anonymous.permissions gives what anonymous may do (READ by default). The system user and admins may do all.
package org.talleto.security;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationServiceImpl implements AuthorizationService {

    private static String setting(String key, String defaultValue) {
        return ArtifactoryHome.get().getArtifactoryProperties().getProperty(key, defaultValue);
    }

    /**
     * Whether the users service (the settings' users and the saved ones) has that user with that password.
     */
    public static boolean authenticate(String username, String password) {
        UserInfo user = org.talleto.api.context.ContextHelper.get().beanForType(UserGroupServiceImpl.class)
                .findUser(username, false);
        return user != null && !user.isPasswordDisabled() && user.getPassword() != null && password != null
                && user.getPassword().equals(SecurityServiceImpl.hash(password, user.getSalt()));
    }

    /**
     * The system user, an admin user or a member of a group with admin privileges.
     */
    @Override
    public boolean isAdmin() {
        String username = currentUsername();
        if (AuthenticationHolder.SYSTEM.equals(username)) {
            return true;
        }
        UserGroupServiceImpl users = org.talleto.api.context.ContextHelper.get().beanForType(UserGroupServiceImpl.class);
        UserInfo user = users.findUser(username, false);
        return user != null && users.isEffectiveAdmin(user);
    }

    @Override
    public boolean canRead(UserInfo user, RepoPath repoPath) {
        UserGroupServiceImpl users = org.talleto.api.context.ContextHelper.get().beanForType(UserGroupServiceImpl.class);
        return users.isEffectiveAdmin(user) || hasPermission(user.getUsername(), ArtifactoryPermission.READ);
    }

    @Override
    public boolean hasPermission(ArtifactoryPermission permission) {
        if (isAdmin()) {
            return true;
        }
        return hasPermission(currentUsername(), permission);
    }

    private static boolean hasPermission(String username, ArtifactoryPermission permission) {
        String permissions = AuthenticationHolder.ANONYMOUS.equals(username)
                ? setting("anonymous.permissions", "READ") : setting("user." + username + ".permissions", "READ");
        return Arrays.stream(StringUtils.split(permissions, ", "))
                .anyMatch(name -> name.equalsIgnoreCase(permission.name()));
    }

    @Override
    public String currentUsername() {
        return AuthenticationHolder.getUsername();
    }

    /**
     * Anonymous access is on unless the settings give anonymous no permission (anonymous.permissions empty).
     */
    @Override
    public boolean isAnonAccessEnabled() {
        return StringUtils.isNotBlank(setting("anonymous.permissions", "READ"));
    }

    @Override
    public boolean canRead(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.READ);
    }

    @Override
    public boolean canDeploy(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.DEPLOY);
    }

    @Override
    public boolean canDelete(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.DELETE);
    }

    @Override
    public boolean canAnnotate(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.ANNOTATE);
    }

    @Override
    public boolean canManage(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.MANAGE);
    }

    @Override
    public boolean isAnonymous() {
        return AuthenticationHolder.ANONYMOUS.equals(currentUsername());
    }
}
