// Stand-in for the server core: a user's membership of a group (the group's name and realm).
package org.talleto.security;

import java.util.Objects;

public class UserGroupInfo {

    private final String groupName;
    private final String realm;

    public UserGroupInfo(String groupName, String realm) {
        this.groupName = groupName;
        this.realm = realm;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getRealm() {
        return realm;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserGroupInfo && Objects.equals(groupName, ((UserGroupInfo) o).groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groupName);
    }

    @Override
    public String toString() {
        return groupName;
    }
}
