// Stand-in for the server core: the kinds of OAuth2 provider a provider setting names.
package org.talleto.addon.oauth;

public enum OAuthProvidersTypeEnum {
    github, google, openId, facebook, linkedIn, wordpress, cloudfoundry
}
