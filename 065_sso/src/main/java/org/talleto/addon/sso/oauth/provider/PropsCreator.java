/*
 * Builds the settings map that every provider sends to the front end. It starts from the caller's
 * scope, then copies each non-null setting under a fixed key. Unset settings are left out rather
 * than stored as null, and the result is a new mutable HashMap that providers extend or overwrite.
 */
package org.talleto.addon.sso.oauth.provider;

import java.util.HashMap;
import java.util.Map;

import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;

public interface PropsCreator {

    static Map<String, String> create(String scope, OAuthProviderSettings settings) {
        Map<String, String> props = new HashMap<>();
        props.put("scope", scope);
        Boolean enabled = settings.getEnabled();
        if (enabled != null) {
            props.put("enabled", enabled.toString());
        }
        String label = settings.getName();
        if (label != null) {
            props.put("label", label);
        }
        String type = settings.getProviderType();
        if (type != null) {
            props.put("type", type);
        }
        String id = settings.getId();
        if (id != null) {
            props.put("id", id);
        }

        // Only the secret goes through CryptoHelper.decryptIfNeeded with the current home before
        // being stored; the other settings are copied as read.
        String secret = CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), settings.getSecret());

        if (secret != null) {
            props.put("secret", secret);
        }
        String apiurl = settings.getApiUrl();
        if (apiurl != null) {
            props.put("apiurl", apiurl);
        }
        String authurl = settings.getAuthUrl();
        if (authurl != null) {
            props.put("authurl", authurl);
        }
        String tokenurl = settings.getTokenUrl();
        if (tokenurl != null) {
            props.put("tokenurl", tokenurl);
        }
        String basicurl = settings.getBasicUrl();
        if (basicurl != null) {
            props.put("basicurl", basicurl);
        }
        return props;
    }
}
