// Stand-in for the server core: the users and groups service.
package org.talleto.api.security;

import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserInfo;

import java.util.Map;

public interface UserGroupService {

    /**
     * The user of that name.
     *
     * @throws org.springframework.security.core.userdetails.UsernameNotFoundException when there is none
     */
    UserInfo findUser(String userName);

    /**
     * The user of that name; when there is none, null, or UsernameNotFoundException if errorOnAbsence.
     */
    UserInfo findUser(String userName, boolean errorOnAbsence);

    /**
     * The stored users and those of the settings (the admins too, or only the others).
     */
    java.util.List<UserInfo> getAllUsers(boolean includeAdmins);

    /**
     * False when a user of that name exists.
     */
    boolean createUser(MutableUserInfo user);

    /**
     * The password to hand out for the user: the stand-in keeps passwords as given.
     */
    default String createEncryptedPasswordIfNeeded(UserInfo user, String password) {
        return password;
    }

    /**
     * Saves a new user that may not log into the web UI.
     */
    void createUserWithNoUIAccess(MutableUserInfo user);

    void deleteUser(String userName);

    /**
     * The group of that name, null when there is none.
     */
    GroupInfo findGroup(String groupName);

    void deleteGroup(String groupName);

    /**
     * The names of the users in the group.
     */
    java.util.List<String> findUsersInGroup(String groupName);

    void addUsersToGroup(String groupName, java.util.List<String> userNames);

    /**
     * The groups every new user joins.
     */
    java.util.List<GroupInfo> getNewUserDefaultGroups();

    /**
     * The names of the groups with admin privileges.
     */
    java.util.List<String> getAllAdminGroupsNames();

    /**
     * Whether a user (not a group) has admin privileges.
     */
    boolean adminUserExists();

    /**
     * The value of the user's property, null when it has none.
     */
    String getUserProperty(String userName, String key);

    void addUserProperty(String userName, String key, String value);

    void updateUserProperty(String userName, String key, String value);

    void deleteUserProperty(String userName, String key);

    /**
     * The user the current thread works for (anonymous or the system user when no user is logged in).
     */
    UserInfo currentUser();

    /**
     * The user of that name; an unknown one is created in the realm of the external login, or made transient (not
     * saved) when users may not be created.
     */
    UserInfo findOrCreateExternalAuthUser(String userName, boolean transientUser, boolean updateProfile);

    default UserInfo findOrCreateExternalAuthUser(String userName, boolean transientUser) {
        return findOrCreateExternalAuthUser(userName, transientUser, false);
    }

    /**
     * The groups of those names that exist, by name.
     */
    java.util.Map<String, GroupInfo> getAllGroupsByGroupNames(java.util.List<String> groupNames);

    /**
     * The stand-in keeps no login history.
     */
    default void updateUserLastLogin(String userName, long loginTimeMillis, String clientIp) {
    }

    void updateUser(MutableUserInfo user, boolean activateListeners);

    boolean createGroup(MutableGroupInfo groupInfo);

    void updateGroup(MutableGroupInfo groupInfo);

    java.util.List<GroupInfo> getAllGroups();

    /**
     * The groups of an outside realm (not "internal"), by group name.
     */
    Map<String, GroupInfo> getAllExternalGroups();
}
