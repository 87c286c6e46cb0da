// Stand-in for the server core: the store of users and their properties.
package org.talleto.storage.security.service;

import org.talleto.security.UserInfo;

public interface UserGroupStoreService {

    /**
     * The user of that name, null when there is none.
     */
    UserInfo findUser(String username);

    boolean userExists(String username);

    /**
     * The user that has the property of that key and value, null when there is none.
     */
    UserInfo findUserByProperty(String key, String value, boolean exactKeyMatch);

    /**
     * The value of the user's property, null when it has none.
     */
    String findUserProperty(String username, String key);

    void addUserProperty(String username, String key, String value);

    /**
     * False when the user had no such property.
     */
    boolean deleteUserProperty(String username, String key);

    /**
     * The user's properties (key and value pairs).
     */
    org.talleto.md.Properties findPropertiesForUser(String username);

    default org.talleto.security.GroupInfo findGroup(String groupName) {
        return org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.api.security.UserGroupService.class)
                .findGroup(groupName);
    }
}
