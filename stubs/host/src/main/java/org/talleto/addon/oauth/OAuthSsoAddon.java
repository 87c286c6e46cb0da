// Stand-in for the server core: the OAuth SSO add-on that the login page asks whether OAuth login is on (unlicensed,
// the default: off).
package org.talleto.addon.oauth;

import org.talleto.addon.Addon;

public interface OAuthSsoAddon extends Addon {

    default boolean isActive() {
        return false;
    }
}
