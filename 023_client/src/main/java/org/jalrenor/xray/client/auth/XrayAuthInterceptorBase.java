package org.jalrenor.xray.client.auth;

/**
 * Defines a base class for Xray request/response interceptors.
 */
public abstract class XrayAuthInterceptorBase {
    /**
     * Held by reference, so a token set or cleared through it is seen by every holder of the same
     * instance.
     */
    TokenCredentials tokenCredentials;

    XrayAuthInterceptorBase(TokenCredentials tokenCredentials) {
        this.tokenCredentials = tokenCredentials;
    }

    protected TokenCredentials getTokenCredentials() {
        return tokenCredentials;
    }
}
