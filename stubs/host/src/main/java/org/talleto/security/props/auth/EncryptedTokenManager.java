// Stand-in for the server core: a keeper of users' encrypted tokens kept as user properties (their property keys).
package org.talleto.security.props.auth;

import java.util.List;

public interface EncryptedTokenManager {

    /**
     * The keys of the user properties that hold its tokens.
     */
    List<String> getPropKeys();
}
