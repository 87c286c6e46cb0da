// Stand-in for the server core: security operations for the core and trusted add-ons.
package org.talleto.security;

public interface InternalSecurityService {

    /**
     * The password to hand out in client settings: encrypted when the password-encryption policy asks for it,
     * else the given one.
     */
    String createEncryptedPasswordIfNeeded(UserInfo user, String password);
}
