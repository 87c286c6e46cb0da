// Stand-in for the server core: who holds which permissions on an item (users and groups).
package org.talleto.api.rest.artifact;

import java.util.Map;
import java.util.Set;

public class ItemPermissions {

    private String uri;
    private Principals principals;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Principals getPrincipals() {
        return principals;
    }

    public void setPrincipals(Principals principals) {
        this.principals = principals;
    }

    public static class Principals {
        private Map<String, Set<String>> users;
        private Map<String, Set<String>> groups;

        public Principals() {
        }

        public Principals(Map<String, Set<String>> users, Map<String, Set<String>> groups) {
            this.users = users;
            this.groups = groups;
        }

        public Map<String, Set<String>> getUsers() {
            return users;
        }

        public Map<String, Set<String>> getGroups() {
            return groups;
        }
    }
}
