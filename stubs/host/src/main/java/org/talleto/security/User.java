// Stand-in for the server core: a user as the user plugins see it.
package org.talleto.security;

public interface User {

    String getUsername();

    String getEmail();

    boolean isAdmin();

    boolean isEnabled();

    boolean isUpdatableProfile();

    boolean isTransientUser();

    String getPrivateKey();

    String getPublicKey();

    String getBintrayAuth();

    String[] getGroups();

    String getRealm();

    void setUserProperty(String key, String value);

    default boolean isAnonymous() {
        return AuthenticationHolder.ANONYMOUS.equals(getUsername());
    }
}
