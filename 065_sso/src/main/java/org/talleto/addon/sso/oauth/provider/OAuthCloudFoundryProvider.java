/*
 * Maps the provider's user-info JSON into the shared data map used by the OAuth login flow, and
 * supplies the login properties for the openid scope with sendBasic enabled. The required user_id
 * becomes the id, email keeps its key, and user_name is stored as name, which resolveUserName
 * lowercases into the local user name.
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

public class OAuthCloudFoundryProvider extends OAuthProviderBase {

    public OAuthCloudFoundryProvider(String name, OAuthProviderSettings settings, OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    @Override
    public Map<String, String> getProps() {
        Map<String, String> props = PropsCreator.create("openid", settings);
        props.put("sendBasic", "true");
        return props;
    }

    @Override
    public void getApiData(Map<String, String> data, InputStream response) {

        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode bodyNode = parser.readValueAsTree();

            JsonNode loginNode = assertNull(bodyNode.get("user_id"));
            String login = loginNode.getTextValue();

            data.put("id", assertNull(login));

            populateKeyIfExists(data, bodyNode, "email", "email");
            populateKeyIfExists(data, bodyNode, "user_name", "name");
        } catch (IOException ex) {
            // A read failure is rethrown as IllegalStateException wrapping the IOException, so
            // callers get no checked exception.
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public String resolveUserName(Map<String, String> data) {
        // This uses the name entry filled from user_name, not id. Without that entry get returns
        // null and toLowerCase throws.
        return data.get("name").toLowerCase();
    }

}
