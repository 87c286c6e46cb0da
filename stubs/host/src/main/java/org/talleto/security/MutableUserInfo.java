// Stand-in for the server core: a user whose fields can be set.
package org.talleto.security;

public interface MutableUserInfo extends UserInfo {

    void setPassword(String password);

    /**
     * The stored password with its salt.
     */
    void setPassword(SaltedPassword password);

    void setEnabled(boolean enabled);

    void setBintrayAuth(String bintrayAuth);

    void setPasswordDisabled(boolean passwordDisabled);

    void setPolicyManager(boolean policyManager);

    void setWatchManager(boolean watchManager);

    void setReportsManager(boolean reportsManager);

    void setEmail(String email);

    void setAdmin(boolean admin);

    void setTransientUser(boolean transientUser);

    void setRealm(String realm);

    void setUpdatableProfile(boolean updatableProfile);

    void setGroups(java.util.Set<UserGroupInfo> groups);

    void addGroup(GroupInfo group);

    /**
     * A membership of the group of that name, its realm unknown here.
     */
    void addGroup(String groupName);

    void setGroupAdmin(boolean groupAdmin);

    // The stand-in's users keep no SSH keys: these change nothing.

    default void setPrivateKey(String privateKey) {
    }

    default void setPublicKey(String publicKey) {
    }
}
