// Stand-in for the server core: a user as the security store knows it.
package org.talleto.security;

public interface UserInfo {

    String ANONYMOUS = "anonymous";

    String getUsername();

    String getPassword();

    String getEmail();

    boolean isAdmin();

    boolean isAnonymous();

    /**
     * A user that exists only for the request (e.g. the subject of an access token), not in the store.
     */
    boolean isTransientUser();

    /**
     * Where the user logs in from (internal, ldap, http-sso ...); null for the start's own users.
     */
    default String getRealm() {
        return null;
    }

    /**
     * An admin, or a member of a group with admin privileges.
     */
    default boolean isEffectiveAdmin() {
        return isAdmin();
    }

    /**
     * Whether the user may change its own profile.
     */
    default boolean isUpdatableProfile() {
        return false;
    }

    /**
     * The groups the user is in.
     */
    default java.util.Set<UserGroupInfo> getGroups() {
        return java.util.Collections.emptySet();
    }

    /**
     * The salt of the stored password; null when the password is kept as given.
     */
    default String getSalt() {
        return null;
    }

    /**
     * The user's Bintray credentials (user:key), null when none.
     */
    default String getBintrayAuth() {
        return null;
    }

    /**
     * Whether the user may not log in with a password of this server (e.g. an outside realm's user).
     */
    default boolean isPasswordDisabled() {
        return false;
    }

    default boolean isPolicyManager() {
        return false;
    }

    default boolean isWatchManager() {
        return false;
    }

    default boolean isReportsManager() {
        return false;
    }

    /**
     * Whether the other user grants the same: admin, password disabled and the same groups.
     */
    default boolean hasSameAuthorizationContext(UserInfo other) {
        return other != null && isAdmin() == other.isAdmin() && isPasswordDisabled() == other.isPasswordDisabled()
                && getGroups().equals(other.getGroups());
    }

    default boolean isInGroup(String groupName) {
        return getGroups().stream().anyMatch(group -> group.getGroupName().equals(groupName));
    }
}
