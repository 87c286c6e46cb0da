/*
 * Serves Google sign-in. getProps builds the settings sent to the front end with a fixed scope and
 * the configured domain. getToken takes the access token and reads the user's id, email and hosted
 * domain from the payload of the returned id_token, and getApiData adds the email and domain from
 * the user info response. All three write into the same data map, and validate checks the domain
 * stored there against the configured list, so it can pass only after both getToken and getApiData
 * have stored a domain.
 */
package org.talleto.addon.sso.oauth.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class OAuthGoogleProvider extends OAuthProviderBase {
    public static final String EMAIL_NODE_KEY = "email";
    public static final String DEFAULT_SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/plus.me";

    public OAuthGoogleProvider(String name,
            OAuthProviderSettings settings,
            OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    /**
     * This props will bi send to the front end
     */
    @Override
    public Map<String, String> getProps() {
        // The scope passed here is replaced two lines down; PropsCreator returns a new mutable
        // HashMap, so adding keys to it is allowed.
        Map<String, String> props = PropsCreator.create("openid%20profile", settings);
        props.put("scope", DEFAULT_SCOPE);
        // "hd" holds the configured comma-separated domain list that validate reads back from
        // props; a null domain is stored as null.
        props.put("hd", settings.getDomain());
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
            JsonNode jwtNode = assertNull(jsonNode.get("id_token"));
            String jwt = jwtNode.getTextValue();
            // An id_token must have exactly two dots, meaning three segments like "aaa.bbb.ccc".
            // This guarantees that the split in populatePropsOutOfBody finds a payload at index 1;
            // anything else is rejected.
            if (StringUtils.countMatches(assertNull(jwt), ".") != 2) {
                throw new IllegalStateException("Received invalid OAuth2 response body");
            }
            populatePropsOutOfBody(data, factory, jwt);
            return token;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    /**
     * populate relevant data - id, email and domain name
     * 
     * @param data
     *            - should populate this map
     */
    private void populatePropsOutOfBody(Map<String, String> data, JsonFactory factory, String jwt) throws IOException {
        JsonParser parser = null;
        try {
            // Index 1 is the middle segment, the payload: for "aaa.bbb.ccc" this decodes "bbb" and
            // parses it as JSON.
            byte[] body = Base64.decodeBase64(jwt.split("\\.")[1]);
            parser = factory.createJsonParser(body);
            JsonNode bodyNode = parser.readValueAsTree();
            String hd = null;
            if (bodyNode.get("hd") != null) {
                hd = bodyNode.get("hd").getTextValue();
            }
            // A missing, non-text or blank hd leaves "hdFromTokenRequest" unset, which validate
            // treats as a failure when domains are configured.
            if (StringUtils.isNotBlank(hd)) {
                data.put("hdFromTokenRequest", hd);
            }
            // "sub" is required and becomes "id"; email is copied only when the payload has it.
            JsonNode subNode = assertNull(bodyNode.get("sub"));
            data.put("id", assertNull(subNode.getTextValue()));
            populateKeyIfExists(data, bodyNode, EMAIL_NODE_KEY, "email");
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
            // A missing email node makes get return null and this call fail; because the catch
            // takes any Exception, that failure is wrapped in IllegalStateException just like a
            // parse error.
            data.put("email", jsonNode.get(EMAIL_NODE_KEY).getTextValue());
            Optional.ofNullable(jsonNode.get("hd"))
                    .ifPresent(hdNode -> data.put("hdFromAPIDataRequest", hdNode.getTextValue()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public String resolveUserName(Map<String, String> data) {
        // The email looks like "first.last@mail.example"; the user name is the part before '@'
        String email = data.get(EMAIL_NODE_KEY);
        return email.substring(0, email.indexOf('@'));
    }

    @Override
    public String getApiUrlQueryParams(Map<String, String> data) {
        return "?alt=json";
    }

    @Override
    public void validate(Map<String, String> props, Map<String, String> data) {
        // If login domain is empty - won't perform any kind of validation
        String hdFromAPIDataRequest = data.get("hdFromAPIDataRequest");
        String hdFromTokenRequest = data.get("hdFromTokenRequest");
        String hdFromConfiguration = props.get("hd");

        // Example with configured "a.com,b.com": a token domain of "b.com" matches the second
        // entry and returns, while "c.com" matches none and reaches the final stopProcess. Entries
        // are compared exactly as split.
        if (StringUtils.isBlank(hdFromConfiguration)) {
            // if blank don't make any validations
            return;
        }
        // Both stored domains must be non-blank, but only the token's domain is compared with the
        // configured list below.
        if (StringUtils.isBlank(hdFromAPIDataRequest) || StringUtils.isBlank(hdFromTokenRequest)) {
            stopProcess();
        }
        if (Stream.of(hdFromConfiguration.split(",")).anyMatch(domain -> domain.equals(hdFromTokenRequest))) {
            return;
        }
        stopProcess();
    }

    /**
     * provides the option to stop the process if domain is invalid
     */
    private void stopProcess() {
        // Every failed domain check ends here by throwing, so validate signals rejection only
        // through this exception.
        throw new IllegalStateException(
                "Invalid Domain: Please login using a domain configured in Artifactory for OAuth authentication");
    }
}
