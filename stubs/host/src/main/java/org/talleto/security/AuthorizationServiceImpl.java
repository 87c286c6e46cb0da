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
    public boolean hasPermission(ArtifactoryPermission permission) {
        if (isAdmin()) {
            return true;
        }
        String username = currentUsername();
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

    /**
     * The ACL masks: read 1, deploy 2, delete 4, annotate 8, manage 16.
     */
    private static int mask(ArtifactoryPermission permission) {
        switch (permission) {
            case READ:
                return 1;
            case DEPLOY:
                return 2;
            case DELETE:
                return 4;
            case ANNOTATE:
                return 8;
            default:
                return 16;
        }
    }

    private static boolean aclGrants(String principal, boolean group, RepoPath repoPath,
            ArtifactoryPermission permission) {
        for (org.talleto.security.RepoAcl acl : org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.security.AclService.class).getAllRepoAcls()) {
            java.util.List<String> keys = acl.getPermissionTarget().getRepoKeys();
            if (keys.contains(repoPath.getRepoKey()) || keys.contains("ANY")) {
                for (org.talleto.security.AceInfo ace : acl.getAces()) {
                    if (ace.isGroup() == group && ace.getPrincipal().equals(principal)
                            && (ace.getMask() & mask(permission)) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasPermission(UserInfo user, RepoPath repoPath, ArtifactoryPermission permission) {
        UserGroupServiceImpl users = org.talleto.api.context.ContextHelper.get().beanForType(UserGroupServiceImpl.class);
        if (users.isEffectiveAdmin(user)) {
            return true;
        }
        String permissions = AuthenticationHolder.ANONYMOUS.equals(user.getUsername())
                ? setting("anonymous.permissions", "READ") : setting("user." + user.getUsername() + ".permissions", "READ");
        return Arrays.stream(StringUtils.split(permissions, ", "))
                .anyMatch(name -> name.equalsIgnoreCase(permission.name()))
                || aclGrants(user.getUsername(), false, repoPath, permission);
    }

    @Override
    public boolean hasPermission(org.talleto.security.GroupInfo group, RepoPath repoPath,
            ArtifactoryPermission permission) {
        return aclGrants(group.getGroupName(), true, repoPath, permission);
    }
}
