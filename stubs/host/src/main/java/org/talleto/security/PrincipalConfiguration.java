// Stand-in for the server core: the users and groups of a permission target in the REST API, each with its
// permissions (r, n, w, d, m).
package org.talleto.security;

import java.util.Map;
import java.util.Set;

public class PrincipalConfiguration {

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
