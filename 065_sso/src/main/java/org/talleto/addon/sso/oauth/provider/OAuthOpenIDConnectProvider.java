/*
 * Generic OpenID Connect sign-in meant to be subclassed. getProps sends a standard openid scope,
 * and getToken returns the access token and copies the subject and email from the id_token payload
 * into the data map. getApiData picks a user name from the user info response. resolveUserName
 * returns that user name in lower case, so getApiData must have stored "userName" before it is
 * called.
 */
package org.talleto.addon.sso.oauth.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * To add open id connect 'Provider management' type just extend the
 * OAuthOpenIDConnectProvider and
 * override open id relevant props methods that are not working as expected for
 * the new
 * provider type
 */
public class OAuthOpenIDConnectProvider extends OAuthProviderBase {

    public static final String EMAIL_NODE_KEY = "email";
    public static final String USER_NAME_KEY = "userName";
    public static final String DEFAULT_SCOPE = "openid profile email";

    /**
     * All the relevant props will be initialized from the settings param
     * 
     * @param name
     *            - the unique id of the provider
     * @param settings
     *            - object inlucdes all the provider relevant settings
     * @param type
     *            - the provider type for example 'Google'
     */
    public OAuthOpenIDConnectProvider(String name,
            OAuthProviderSettings settings,
            OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    /**
     * This props will be send to the front end
     */
    @Override
    public Map<String, String> getProps() {
        Map<String, String> props = PropsCreator.create("openid%20profile", settings);
        // Overwrites the scope from PropsCreator with the space-separated default.
        props.put("scope", DEFAULT_SCOPE);
        return props;
    }

    @Override
    public String getToken(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode jsonNode = parser.readValueAsTree();
            JsonNode accessToken = jsonNode.get("access_token");
            String token = accessToken.getTextValue();
            // Unlike the access token, the id_token must be present and textual.
            JsonNode jwtNode = assertNull(jsonNode.get("id_token"));
            String jwt = assertNull(jwtNode.getTextValue());
            // The first parser is closed here because the variable is reassigned below, and the
            // finally block closes only the parser it holds at the end.
            parser.close();
            // Exactly two dots means three segments, so index 1 below always exists; "aaa.bbb.ccc"
            // passes and its payload is "bbb".
            if (StringUtils.countMatches(jwt, ".") != 2) {
                throw new IllegalStateException("Received invalid OAuth2 response body");
            }
            byte[] body = Base64.decodeBase64(jwt.split("\\.")[1]);
            parser = factory.createJsonParser(body);
            JsonNode bodyNode = parser.readValueAsTree();
            // The subject becomes "id"; email is copied only when present.
            JsonNode subNode = assertNull(bodyNode.get("sub"));
            data.put("id", assertNull(subNode.getTextValue()));
            populateKeyIfExists(data, bodyNode, EMAIL_NODE_KEY, "email");
            return token;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public void getApiData(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode jsonNode = parser.readValueAsTree();
            JsonNode userNameNode = jsonNode.get("preferred_username");
            JsonNode emailNode = jsonNode.get(EMAIL_NODE_KEY);
            // preferred_username wins over email. A response with both stores preferred_username
            // as the user name, and one with only email stores the email.
            if (userNameNode != null) {
                String userName = userNameNode.getTextValue();
                data.put(USER_NAME_KEY, userName);
            } else if (emailNode != null) {
                String userName = emailNode.getTextValue();
                data.put(USER_NAME_KEY, userName);
            } else {
                // This is not an IOException, so it leaves the method unwrapped.
                throw new IllegalStateException(
                        "No preferred_username or email fields were found on the OAuth response");
            }
            // Email is stored separately whenever present, even when it was not used as the user
            // name.
            if (emailNode != null) {
                String email = emailNode.getTextValue();
                data.put("email", email);
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public String resolveUserName(Map<String, String> data) {
        return data.get(USER_NAME_KEY).toLowerCase();
    }
}
