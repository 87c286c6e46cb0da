/*
 * Handles LinkedIn sign-in on top of the base class, whose getToken reads only the access token.
 * getProps asks the profile API URL for JSON output, and getApiData fills the data map with the
 * id, optional email and full name from the profile response. resolveUserName returns the stored
 * id in lower case.
 */
package org.talleto.addon.sso.oauth.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class OAuthLinkedInProvider extends OAuthProviderBase {

    public OAuthLinkedInProvider(String name,
            OAuthProviderSettings settings,
            OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    @Override
    public Map<String, String> getProps() {
        Map<String, String> props = PropsCreator.create("openid%20profile", settings);
        Optional.ofNullable(props.get("apiurl"))
                .ifPresent(apiurl -> props.put("apiurl", apiurl + (apiurl.contains("?") ? "&" : "?") + "format=json"));
        return props;
    }

    @Override
    public void getApiData(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode bodyNode = parser.readValueAsTree();
            // "id" is required; a missing node or a non-text value throws IllegalStateException.
            JsonNode id = assertNull(bodyNode.get("id"));
            String login = id.getTextValue();
            data.put("id", assertNull(login));
            populateKeyIfExists(data, bodyNode, "email-address", "email");
            JsonNode firstNameNode = bodyNode.get("first-name");
            JsonNode lastNameNode = bodyNode.get("last-name");
            // "name" is set only when both name parts are present as text; "first" and "last" give
            // "first last".
            if (firstNameNode != null && lastNameNode != null) {
                String firstName = firstNameNode.getTextValue();
                String lastName = lastNameNode.getTextValue();
                if (firstName != null && lastName != null) {
                    data.put("name", firstName + " " + lastName);
                }
            }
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
