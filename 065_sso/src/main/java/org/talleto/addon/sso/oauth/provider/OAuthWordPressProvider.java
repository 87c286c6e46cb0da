/*
 * Handles WordPress sign-in and inherits getToken. getProps sends the common settings unchanged.
 * getApiData stores the required "username" as "id" plus the optional email and display name as
 * "email" and "name". resolveUserName returns that id in lower case.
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

public class OAuthWordPressProvider extends OAuthProviderBase {

    public OAuthWordPressProvider(String name,
            OAuthProviderSettings settings,
            OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    @Override
    public Map<String, String> getProps() {
        return PropsCreator.create("openid%20profile", settings);
    }

    @Override
    public void getApiData(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode bodyNode = parser.readValueAsTree();
            // A missing username node or a non-text value throws IllegalStateException, so the
            // "id" that resolveUserName reads is always set when this method succeeds.
            JsonNode username = assertNull(bodyNode.get("username"));
            String login = username.getTextValue();
            data.put("id", assertNull(login));
            populateKeyIfExists(data, bodyNode, "email", "email");
            populateKeyIfExists(data, bodyNode, "display_name", "name");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public String resolveUserName(Map<String, String> data) {
        return data.get("id").toLowerCase();
    }
}
