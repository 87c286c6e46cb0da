// Stand-in for the server core: the store of users.
package org.talleto.storage.security.service;

import org.talleto.security.UserInfo;

public interface UserGroupStoreService {

    /**
     * The user of that name, null when there is none.
     */
    UserInfo findUser(String username);
}
