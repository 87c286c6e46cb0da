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
}
