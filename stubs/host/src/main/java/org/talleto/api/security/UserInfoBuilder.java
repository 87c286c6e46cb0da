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

    public UserInfoBuilder email(String email) {
        user.setEmail(email);
        return this;
    }

    public UserInfoBuilder admin(boolean admin) {
        user.setAdmin(admin);
        return this;
    }

    /**
     * The stored password with its salt.
     */
    public UserInfoBuilder password(org.talleto.security.SaltedPassword password) {
        user.setPassword(password);
        return this;
    }

    public UserInfoBuilder passwordDisabled(boolean passwordDisabled) {
        user.setPasswordDisabled(passwordDisabled);
        return this;
    }

    public UserInfoBuilder updatableProfile(boolean updatableProfile) {
        user.setUpdatableProfile(updatableProfile);
        return this;
    }

    public UserInfoBuilder policyManager(boolean policyManager) {
        user.setPolicyManager(policyManager);
        return this;
    }

    public UserInfoBuilder watchManager(boolean watchManager) {
        user.setWatchManager(watchManager);
        return this;
    }

    public UserInfoBuilder reportsManager(boolean reportsManager) {
        user.setReportsManager(reportsManager);
        return this;
    }

    public UserInfoBuilder groups(java.util.Set<org.talleto.security.UserGroupInfo> groups) {
        user.setGroups(groups);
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
