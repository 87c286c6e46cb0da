// Stand-in for the server core: the users and groups service, in memory: the users of the start's settings and those
// saved at login (LDAP users), and the groups created (e.g. imported from LDAP).
package org.talleto.security;

import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.UserGroupService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@Service
public class UserGroupServiceImpl implements UserGroupService {

    private final Map<String, MutableUserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, GroupInfo> groups = new ConcurrentHashMap<>();

    @Override
    public UserInfo findUser(String userName) {
        UserInfo user = users.get(userName);
        return user != null ? user : ContextHelper.get().beanForType(SecurityServiceImpl.class).findUser(userName);
    }

    @Override
    public UserInfo currentUser() {
        String username = AuthenticationHolder.getUsername();
        UserInfo user = findUser(username);
        return user != null ? user : new MutableUserInfoImpl(username);
    }

    @Override
    public UserInfo findOrCreateExternalAuthUser(String userName, boolean transientUser, boolean updateProfile) {
        UserInfo user = findUser(userName);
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
    public boolean createUser(MutableUserInfo user) {
        if (findUser(user.getUsername()) != null) {
            return false;
        }
        users.put(user.getUsername(), user);
        return true;
    }

    @Override
    public void updateUser(MutableUserInfo user, boolean activateListeners) {
        users.put(user.getUsername(), user);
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
