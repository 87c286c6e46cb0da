/*
 * Maps a provider's user-info JSON into the shared data map used by the OAuth login flow. The
 * required third-party-id field becomes the id, and email and name are passed on under the same
 * keys. resolveUserName then lowercases that id to form the local user name.
 */
package org.talleto.addon.sso.oauth.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class OAuthFacebookProvider extends OAuthProviderBase {

    private static final long serialVersionUID = 1L;


    public OAuthFacebookProvider(String name, OAuthProviderSettings settings, OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    @Override
    public Map<String, String> getProps() {
        // %20 is a URL-encoded space, so two scopes are requested: openid and profile.
        return PropsCreator.create("openid%20profile", settings);
    }

    @Override
    public void getApiData(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode bodyNode = parser.readValueAsTree();
            JsonNode loginNode = assertNull(bodyNode.get("third-party-id"));
            data.put("id", assertNull(loginNode.getTextValue()));
            populateKeyIfExists(data, bodyNode, "email", "email");
            populateKeyIfExists(data, bodyNode, "name", "name");
        } catch (IOException ex) {
            // Unlike the other providers here, this one wraps a read failure in a plain
            // RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public String resolveUserName(Map<String, String> data) {
        // choosing login as the unique name
        return data.get("id").toLowerCase();
    }
}
