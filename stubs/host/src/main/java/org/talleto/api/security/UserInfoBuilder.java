// Stand-in for the server core: builds users.
package org.talleto.api.security;

import org.talleto.security.MutableUserInfo;
import org.talleto.security.MutableUserInfoImpl;

public class UserInfoBuilder {

    private final MutableUserInfoImpl user;

    public UserInfoBuilder(String username) {
        user = new MutableUserInfoImpl(username);
    }

    public UserInfoBuilder password(String password) {
        user.setPassword(password);
        return this;
    }

    public UserInfoBuilder password(org.talleto.security.SaltedPassword password) {
        user.setPassword(password.getPassword());
        return this;
    }

    public UserInfoBuilder email(String email) {
        user.setEmail(email);
        return this;
    }

    public UserInfoBuilder admin(boolean admin) {
        user.setAdmin(admin);
        return this;
    }

    public UserInfoBuilder transientUser() {
        user.setTransientUser(true);
        return this;
    }

    public MutableUserInfo build() {
        return user;
    }
}
