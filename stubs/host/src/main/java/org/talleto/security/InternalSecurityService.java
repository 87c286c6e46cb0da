// Stand-in for the server core: security operations for the core and trusted add-ons.
package org.talleto.security;

public interface InternalSecurityService extends org.talleto.api.security.SecurityService {

    /**
     * The password to hand out in client settings: encrypted when the password-encryption policy asks for it,
     * else the given one.
     */
    String createEncryptedPasswordIfNeeded(UserInfo user, String password);

    /**
     * Makes the current thread's security context the system user's (an admin), for the core's own work.
     */
    @Override
    default void authenticateAsSystem() {
        org.springframework.security.core.context.SecurityContextHolder.getContext().setAuthentication(
                new org.springframework.security.authentication.UsernamePasswordAuthenticationToken(
                        AuthenticationHolder.SYSTEM, "", java.util.Collections.singletonList(
                        new org.springframework.security.core.authority.SimpleGrantedAuthority("ADMIN"))));
    }

    /**
     * Clears the thread's login (the work that follows runs as no user until one logs in).
     */
    default void nullifyContext() {
        org.springframework.security.core.context.SecurityContextHolder.clearContext();
    }

    // The permission and user answers of the core's authorization and user services.

    private static org.talleto.api.security.AuthorizationService authorization() {
        return org.talleto.api.context.ContextHelper.get().getAuthorizationService();
    }

    private static org.talleto.api.security.UserGroupService userGroups() {
        return org.talleto.api.context.ContextHelper.get().beanForType(org.talleto.api.security.UserGroupService.class);
    }

    default boolean isAnonAccessEnabled() {
        return authorization().isAnonAccessEnabled();
    }

    default boolean canRead(org.talleto.repo.RepoPath path) {
        return authorization().canRead(path);
    }

    default boolean canAnnotate(org.talleto.repo.RepoPath path) {
        return authorization().canAnnotate(path);
    }

    default boolean canDelete(org.talleto.repo.RepoPath path) {
        return authorization().canDelete(path);
    }

    default boolean canDeploy(org.talleto.repo.RepoPath path) {
        return authorization().canDeploy(path);
    }

    default boolean canManage(org.talleto.repo.RepoPath path) {
        return authorization().canManage(path);
    }

    default String currentUsername() {
        return authorization().currentUsername();
    }

    default boolean isAdmin() {
        return authorization().isAdmin();
    }

    default boolean isAnonymous() {
        return authorization().isAnonymous();
    }

    default boolean isAuthenticated() {
        return authorization().isAuthenticated();
    }

    /**
     * The stored user of the current login, or null.
     */
    default UserInfo currentUser() {
        String username = currentUsername();
        return username == null ? null : findUser(username);
    }

    /**
     * Whether the current user may edit their own profile.
     */
    default boolean isUpdatableProfile() {
        UserInfo user = currentUser();
        return user != null && user.isUpdatableProfile();
    }

    /**
     * The current user's password as handed out in client settings (encrypted when the policy asks), or null.
     */
    default String currentUserEncryptedPasswordOrApiKey() {
        UserInfo user = currentUser();
        return user == null ? null : createEncryptedPasswordIfNeeded(user, user.getPassword());
    }

    default UserInfo findUser(String username) {
        return userGroups().findUser(username, false);
    }

    default void updateUser(MutableUserInfo user, boolean activateListeners) {
        userGroups().updateUser(user, activateListeners);
    }
}
