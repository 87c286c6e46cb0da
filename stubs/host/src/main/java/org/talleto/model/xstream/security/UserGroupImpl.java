// Stand-in for the server core: the stored form of a user's membership of a group.
package org.talleto.model.xstream.security;

import org.talleto.security.UserGroupInfo;

public class UserGroupImpl extends UserGroupInfo {

    public UserGroupImpl(String groupName, String realm) {
        super(groupName, realm);
    }
}
