// Stand-in for the server core: the users and groups service, in memory: the users of the start's settings and those
// saved (at login, e.g. LDAP users, or over the security REST API), and the groups created (e.g. imported from LDAP).
// A user saved under a settings user's name replaces it; a deleted settings user stays deleted until the restart.
package org.talleto.security;

import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.ArtifactoryHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@Service
public class UserGroupServiceImpl implements UserGroupService {

    private final Map<String, MutableUserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, GroupInfo> groups = new ConcurrentHashMap<>();
    private final Set<String> deletedUsers = ConcurrentHashMap.newKeySet();

    @Override
    public UserInfo findUser(String userName) {
        return findUser(userName, true);
    }

    @Override
    public UserInfo findUser(String userName, boolean errorOnAbsence) {
        // a copy, as the store would give: changing it changes nothing until it is saved
        UserInfo user = userName == null || !users.containsKey(userName) ? null
                : org.talleto.factory.InfoFactoryHolder.get().copyUser(users.get(userName));
        if (user == null && userName != null && !deletedUsers.contains(userName)) {
            user = securityService().findUser(userName);
        }
        if (user == null && errorOnAbsence) {
            throw new UsernameNotFoundException("Could not find user '" + userName + "'");
        }
        return user;
    }

    private static SecurityServiceImpl securityService() {
        return ContextHelper.get().beanForType(SecurityServiceImpl.class);
    }

    @Override
    public UserInfo currentUser() {
        String username = AuthenticationHolder.getUsername();
        UserInfo user = findUser(username, false);
        return user != null ? user : new MutableUserInfoImpl(username);
    }

    @Override
    public UserInfo findOrCreateExternalAuthUser(String userName, boolean transientUser, boolean updateProfile) {
        UserInfo user = findUser(userName, false);
        if (user != null) {
            return user;
        }
        if (transientUser) {
            return new org.talleto.api.security.UserInfoBuilder(userName).transientUser().build();
        }
        MutableUserInfo created = new org.talleto.api.security.UserInfoBuilder(userName).build();
        users.put(userName, created);
        return created;
    }

    @Override
    public void createUserWithNoUIAccess(MutableUserInfo user) {
        updateUser(user, false);
    }

    @Override
    public void updateUser(MutableUserInfo user, boolean activateListeners) {
        users.put(user.getUsername(), user);
        deletedUsers.remove(user.getUsername());
    }

    @Override
    public List<UserInfo> getAllUsers(boolean includeAdmins) {
        Set<String> names = new java.util.TreeSet<>(users.keySet());
        for (String key : ArtifactoryHome.get().getArtifactoryProperties().propertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".password")) {
                names.add(key.substring("user.".length(), key.length() - ".password".length()));
            }
        }
        return names.stream().map(name -> findUser(name, false)).filter(java.util.Objects::nonNull)
                .filter(user -> includeAdmins || !user.isAdmin()).collect(Collectors.toList());
    }

    @Override
    public boolean createUser(MutableUserInfo user) {
        if (findUser(user.getUsername(), false) != null) {
            return false;
        }
        updateUser(user, false);
        return true;
    }

    @Override
    public void deleteUser(String userName) {
        users.remove(userName);
        deletedUsers.add(userName);
    }

    /**
     * False when a group of that name exists.
     */
    @Override
    public boolean createGroup(MutableGroupInfo groupInfo) {
        return groups.putIfAbsent(groupInfo.getGroupName(), groupInfo) == null;
    }

    @Override
    public void updateGroup(MutableGroupInfo groupInfo) {
        groups.put(groupInfo.getGroupName(), groupInfo);
    }

    @Override
    public GroupInfo findGroup(String groupName) {
        return groupName == null ? null : groups.get(groupName);
    }

    /**
     * The group goes, and so do the users' memberships of it.
     */
    @Override
    public void deleteGroup(String groupName) {
        groups.remove(groupName);
        for (String userName : findUsersInGroup(groupName)) {
            MutableUserInfo user = org.talleto.factory.InfoFactoryHolder.get().copyUser(findUser(userName));
            user.setGroups(user.getGroups().stream().filter(group -> !group.getGroupName().equals(groupName))
                    .collect(Collectors.toSet()));
            updateUser(user, true);
        }
    }

    @Override
    public List<String> findUsersInGroup(String groupName) {
        return getAllUsers(true).stream().filter(user -> user.isInGroup(groupName)).map(UserInfo::getUsername)
                .collect(Collectors.toList());
    }

    @Override
    public void addUsersToGroup(String groupName, List<String> userNames) {
        GroupInfo group = findGroup(groupName);
        for (String userName : userNames) {
            UserInfo user = findUser(userName, false);
            if (user != null && !user.isInGroup(groupName)) {
                MutableUserInfo changed = org.talleto.factory.InfoFactoryHolder.get().copyUser(user);
                changed.addGroup(group);
                updateUser(changed, true);
            }
        }
    }

    @Override
    public List<GroupInfo> getNewUserDefaultGroups() {
        return groups.values().stream().filter(GroupInfo::isNewUserDefault).collect(Collectors.toList());
    }

    @Override
    public List<String> getAllAdminGroupsNames() {
        return groups.values().stream().filter(GroupInfo::isAdminPrivileges).map(GroupInfo::getGroupName)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public boolean adminUserExists() {
        return getAllUsers(true).stream().anyMatch(UserInfo::isAdmin);
    }

    /**
     * Whether the user is an admin or in a group with admin privileges.
     */
    public boolean isEffectiveAdmin(UserInfo user) {
        return user.isAdmin() || user.getGroups().stream().map(group -> findGroup(group.getGroupName()))
                .anyMatch(group -> group != null && group.isAdminPrivileges());
    }

    @Override
    public String getUserProperty(String userName, String key) {
        return securityService().findUserProperty(userName, key);
    }

    @Override
    public void addUserProperty(String userName, String key, String value) {
        securityService().addUserProperty(userName, key, value);
    }

    @Override
    public void updateUserProperty(String userName, String key, String value) {
        securityService().addUserProperty(userName, key, value);
    }

    @Override
    public void deleteUserProperty(String userName, String key) {
        securityService().deleteUserProperty(userName, key);
    }

    @Override
    public Map<String, GroupInfo> getAllGroupsByGroupNames(java.util.List<String> groupNames) {
        return groupNames.stream().filter(groups::containsKey)
                .collect(Collectors.toMap(name -> name, groups::get, (first, second) -> first));
    }

    @Override
    public java.util.List<GroupInfo> getAllGroups() {
        return new java.util.ArrayList<>(groups.values());
    }

    @Override
    public Map<String, GroupInfo> getAllExternalGroups() {
        return groups.values().stream().filter(group -> group.getRealm() != null && !"internal".equals(group.getRealm()))
                .collect(Collectors.toMap(GroupInfo::getGroupName, group -> group));
    }
}
