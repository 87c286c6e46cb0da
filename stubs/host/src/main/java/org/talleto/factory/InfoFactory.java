// Stand-in for the server core: makes the users' and groups' value objects.
package org.talleto.factory;

import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserInfo;

public interface InfoFactory {

    MutableGroupInfo createGroup(String groupName);

    MutableUserInfo copyUser(UserInfo user);
}
