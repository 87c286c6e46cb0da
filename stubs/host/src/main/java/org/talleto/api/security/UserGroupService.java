// Stand-in for the server core: the users and groups service.
package org.talleto.api.security;

import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserInfo;

import java.util.Map;

public interface UserGroupService {

    UserInfo findUser(String userName);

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

    /**
     * False when a user of that name exists.
     */
    boolean createUser(MutableUserInfo user);

    boolean createGroup(MutableGroupInfo groupInfo);

    void updateGroup(MutableGroupInfo groupInfo);

    java.util.List<GroupInfo> getAllGroups();

    /**
     * The groups of an outside realm (not "internal"), by group name.
     */
    Map<String, GroupInfo> getAllExternalGroups();
}
