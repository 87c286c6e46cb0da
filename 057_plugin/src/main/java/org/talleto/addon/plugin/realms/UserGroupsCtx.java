/*
 * Context given to realm closures through their delegate: it holds an editable UserPublicImpl,
 * whose changes the provider reads back, and the request, if any.
 */
package org.talleto.addon.plugin.realms;

import org.talleto.addon.plugin.security.UserPublicImpl;
import org.talleto.request.Request;
import org.talleto.security.UserInfo;

public class UserGroupsCtx {
    private final Request request;
    private final UserPublicImpl publicUser;

    /**
     * Used for plain authentication, where the provider passes a null request.
     */
    public UserGroupsCtx(String username, String realmName, boolean autoCreateUser, Request request) {
        this.publicUser = new UserPublicImpl(username, realmName, autoCreateUser);
        this.request = request;
    }

    /**
     * Used for additive checks, starting from an existing user's info.
     */
    public UserGroupsCtx(UserInfo userInfo, Request request) {
        this.publicUser = new UserPublicImpl(userInfo);
        this.request = request;
    }

    public String[] getGroups() {
        return publicUser.getGroups();
    }

    public void setGroups(String[] groups) {
        this.publicUser.setGroups(groups);
    }

    public UserPublicImpl getUser() {
        return publicUser;
    }

    public Request getRequest() {
        return request;
    }
}
