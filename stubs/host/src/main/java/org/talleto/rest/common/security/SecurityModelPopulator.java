// Stand-in for the server core: turns users, groups and permission targets into the security REST API's models.
package org.talleto.rest.common.security;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.security.AceInfo;
import org.talleto.security.GroupConfigurationImpl;
import org.talleto.security.GroupInfo;
import org.talleto.security.PermissionTargetConfigurationImpl;
import org.talleto.security.PrincipalConfiguration;
import org.talleto.security.RepoAcl;
import org.talleto.security.UserConfigurationImpl;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;

public abstract class SecurityModelPopulator {

    /**
     * The permissions of the REST API in the order it lists them (read, annotate, deploy, delete, manage), each with
     * its bit of an access control entry's mask.
     */
    static final String[] PERMISSIONS = {"r", "n", "w", "d", "m"};
    static final int[] MASKS = {1, 8, 2, 4, 16};

    private SecurityModelPopulator() {
    }

    public static UserConfigurationImpl getUserConfiguration(UserInfo user) {
        UserConfigurationImpl config = new UserConfigurationImpl();
        config.setName(user.getUsername());
        config.setEmail(user.getEmail());
        config.setAdmin(user.isAdmin());
        config.setProfileUpdatable(user.isUpdatableProfile());
        config.setInternalPasswordDisabled(user.isPasswordDisabled());
        config.setRealm(user.getRealm());
        config.setPolicyManager(user.isPolicyManager());
        config.setWatchManager(user.isWatchManager());
        config.setReportsManager(user.isReportsManager());
        Set<UserGroupInfo> groups = user.getGroups();
        if (groups != null && !groups.isEmpty()) {
            config.setGroups(groups.stream().map(UserGroupInfo::getGroupName)
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
        return config;
    }

    /**
     * The group's model; its member names only when given (not null).
     */
    public static GroupConfigurationImpl getGroupConfiguration(GroupInfo group, List<String> userNames) {
        GroupConfigurationImpl config = new GroupConfigurationImpl();
        config.setName(group.getGroupName());
        config.setDescription(group.getDescription());
        config.setAutoJoin(group.isNewUserDefault());
        config.setAdminPrivileges(group.isAdminPrivileges());
        config.setRealm(group.getRealm());
        config.setRealmAttributes(group.getRealmAttributes());
        config.setPolicyManager(group.isPolicyManager());
        config.setWatchManager(group.isWatchManager());
        config.setReportsManager(group.isReportsManager());
        config.setUserNames(userNames);
        return config;
    }

    public static PermissionTargetConfigurationImpl getPermissionTargetConfiguration(RepoAcl acl) {
        PermissionTargetConfigurationImpl config = new PermissionTargetConfigurationImpl();
        config.setName(acl.getPermissionTarget().getName());
        config.setIncludesPattern(acl.getPermissionTarget().getIncludesPattern());
        config.setExcludesPattern(acl.getPermissionTarget().getExcludesPattern());
        config.setRepositories(acl.getPermissionTarget().getRepoKeys());
        Map<String, Set<String>> users = new HashMap<>();
        Map<String, Set<String>> groups = new HashMap<>();
        for (AceInfo ace : acl.getAces()) {
            (ace.isGroup() ? groups : users).put(ace.getPrincipal(), getPermissionsAsString(ace.getMask()));
        }
        PrincipalConfiguration principals = new PrincipalConfiguration();
        principals.setUsers(users.isEmpty() ? null : users);
        principals.setGroups(groups.isEmpty() ? null : groups);
        config.setPrincipals(principals);
        return config;
    }

    /**
     * The permissions (r, n, w, d, m) that are granted.
     */
    public static Set<String> getPermissionsAsString(boolean canRead, boolean canAnnotate, boolean canDeploy,
            boolean canDelete, boolean canAdmin) {
        boolean[] granted = {canRead, canAnnotate, canDeploy, canDelete, canAdmin};
        Set<String> permissions = new LinkedHashSet<>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (granted[i]) {
                permissions.add(PERMISSIONS[i]);
            }
        }
        return permissions;
    }

    static Set<String> getPermissionsAsString(int mask) {
        Set<String> permissions = new LinkedHashSet<>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if ((mask & MASKS[i]) != 0) {
                permissions.add(PERMISSIONS[i]);
            }
        }
        return permissions;
    }
}
