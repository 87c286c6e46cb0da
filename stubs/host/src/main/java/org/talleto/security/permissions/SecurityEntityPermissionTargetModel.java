// Stand-in for the server core: a permission target as a user or group holds it (its name, the actions).
package org.talleto.security.permissions;

import java.util.Set;

public class SecurityEntityPermissionTargetModel {
    public String name;
    public Set<String> actions;

    public SecurityEntityPermissionTargetModel() {
    }

    public SecurityEntityPermissionTargetModel(String name, Set<String> actions) {
        this.name = name;
        this.actions = actions;
    }
}
