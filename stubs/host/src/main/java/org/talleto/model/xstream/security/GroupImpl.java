// Stand-in for the server core: the stored form of a group.
package org.talleto.model.xstream.security;

import org.talleto.security.MutableGroupInfoImpl;

public class GroupImpl extends MutableGroupInfoImpl {

    public GroupImpl(String groupName, String description, boolean newUserDefault, boolean adminPrivileges) {
        setGroupName(groupName);
        setDescription(description);
        setNewUserDefault(newUserDefault);
        setAdminPrivileges(adminPrivileges);
    }
}
