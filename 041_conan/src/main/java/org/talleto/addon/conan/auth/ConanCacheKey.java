/*
 * Builds the token cache key for Conan authentication requests. It keeps the user, authorization
 * header, repository key and details source in the superclass, and supplies an OAuth provider
 * manager built from them.
 */
package org.talleto.addon.conan.auth;

import javax.servlet.http.HttpServletRequest;

import org.talleto.security.providermgr.ArtifactoryCacheKey;
import org.talleto.security.providermgr.OAuthProviderMgr;
import org.talleto.security.providermgr.ProviderMgr;
import org.springframework.security.authentication.AuthenticationDetailsSource;

public class ConanCacheKey extends ArtifactoryCacheKey {
    public ConanCacheKey(String user, String authorizationHeader, String repoKey,
                         AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
        // The raw cast drops the HttpServletRequest type argument so the typed source fits the
        // superclass constructor.
        super(user, authorizationHeader, repoKey, (AuthenticationDetailsSource) authenticationDetailsSource);
    }

    @Override
    public ProviderMgr getProviderMgr() {
        // A fresh OAuthProviderMgr is built on every call from the inherited details source and
        // the basic-auth value.
        return new OAuthProviderMgr(authenticationDetailsSource, getBasicauth());
    }
}
