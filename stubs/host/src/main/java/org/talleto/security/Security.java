// Stand-in for the server core: the security bean that filtered templates get as "security".
package org.talleto.security;

public interface Security {

    String getCurrentUsername();

    User getCurrentUser();

    /**
     * The current user's password encrypted for settings files; null when it cannot be given.
     */
    String getEncryptedPassword();

    /**
     * The encrypted password with the characters that settings files expand ("$", "{", "}") escaped.
     */
    String getEscapedEncryptedPassword();
}
