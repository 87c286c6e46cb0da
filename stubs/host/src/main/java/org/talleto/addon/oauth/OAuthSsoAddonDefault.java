// Stand-in for the server core: its default (unlicensed) OAuth SSO add-on, which lists no OAuth login.
package org.talleto.addon.oauth;

import org.springframework.stereotype.Component;

@Component
public class OAuthSsoAddonDefault implements OAuthSsoAddon {
}
