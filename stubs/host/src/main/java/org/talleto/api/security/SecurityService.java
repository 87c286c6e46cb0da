// Stand-in for the server core: the security service as the add-ons call it.
package org.talleto.api.security;

public interface SecurityService {

    /**
     * Runs the work as the system user, then goes back to the current user.
     */
    void doAsSystem(Runnable work);

    /**
     * Makes the current thread's security context the system user's, for the core's own work.
     */
    void authenticateAsSystem();

    /**
     * Whether a reverse proxy in front of the server names the user (HTTP SSO).
     */
    boolean isHttpSsoProxied();

    /**
     * Whether users that HTTP SSO names and the server doesn't know stay unsaved.
     */
    boolean isNoHttpSsoAutoUserCreation();

    /**
     * The request header (or REMOTE_USER) that names the user with HTTP SSO.
     */
    String getHttpSsoRemoteUserRequestVariable();

    void updateUserLastLogin(String username, long loginTimeMillis, String clientIp);

    /**
     * Replaces the users, groups and permissions by those of the security XML; this core's come from its settings, it
     * reads none from XML.
     */
    default void importSecurityData(String securityXml) {
        throw new UnsupportedOperationException("This server reads its users from its settings, not from XML");
    }

    /**
     * The password hashed with a new random salt, as the store keeps it.
     */
    org.talleto.security.SaltedPassword generateSaltedPassword(String rawPassword);
}
