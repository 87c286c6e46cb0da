// Stand-in for the server core: how the Xray connection authenticates (with access tokens or a user and password).
package org.talleto.api.xray;

public interface XrayAuthState {

    boolean isXrayAccessTokenAuthProviderEnabled();
}
