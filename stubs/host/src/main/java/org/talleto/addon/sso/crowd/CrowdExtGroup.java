// Stand-in for the server core: a Crowd group of a user, with its description.
package org.talleto.addon.sso.crowd;

public class CrowdExtGroup {

    private final String groupName;
    private final String description;

    public CrowdExtGroup(String groupName, String description) {
        this.groupName = groupName;
        this.description = description;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }
}
