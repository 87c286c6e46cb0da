// Stand-in for the server core: the users and groups of a section of a v2 permission target, each with its actions
// (read, annotate, write, delete, manage).
package org.talleto.security.permissions;

import java.util.Map;
import java.util.Set;

public class PermissionTargetActionsModel {

    private Map<String, Set<String>> users;
    private Map<String, Set<String>> groups;

    public Map<String, Set<String>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Set<String>> users) {
        this.users = users;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    public void setGroups(Map<String, Set<String>> groups) {
        this.groups = groups;
    }
}
