/*
 * Shared base for the OAuth providers. It holds the name, type and settings given at construction
 * and supplies a default getToken that returns only the access token. Subclasses get helpers to
 * build a JSON parser factory, require non-null values, copy optional fields into the data map and
 * close parsers without throwing. Optional steps default to doing nothing: validation accepts
 * everything, the API query string is empty, and the REST token model and basic request return
 * null unless overridden.
 */
package org.talleto.addon.sso.oauth.provider;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.talleto.security.props.auth.model.OauthModel;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OAuthProviderBase implements OAuthProvider {
    private static final Logger log = LoggerFactory.getLogger(OAuthOpenIDConnectProvider.class);
    protected String name;
    protected final OAuthProvidersTypeEnum type;
    protected final OAuthProviderSettings settings;

    protected OAuthProviderBase(String name,
            OAuthProviderSettings settings,
            OAuthProvidersTypeEnum type) {
        this.name = name;
        this.settings = settings;
        this.type = type;
    }

    @Override
    public OAuthProviderSettings getSettings() {
        return this.settings;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OAuthProvidersTypeEnum getType() {
        return type;
    }

    @Override
    public String getApiUrlQueryParams(Map<String, String> data) {
        return "";
    }

    /**
     * No validations by default
     */
    @Override
    public void validate(Map<String, String> props, Map<String, String> data) {
    }

    /**
     * Use this method only in case of rest calls
     */
    @Override
    public OauthModel getCreateOauthTokenModel(String basicAuth) {
        return null;
    }

    /**
     * Can be used for basic request to the provider
     */
    @Override
    public Response basicRequest(String method, String path, HttpServletRequest request, SsoLoginModel ssoLoginModel) {
        return null;
    }

    /**
     * The caller passes the closed check, since Closeable has none. A null parser, left when
     * parser creation failed, is skipped. A failure to close is only logged at debug level, so it
     * cannot replace the result or exception of the calling try block.
     */
    protected <T extends Closeable> void closeQuietly(T parser, Function<T, Boolean> isClosed) {
        try {
            if (parser != null && !isClosed.apply(parser)) {
                parser.close();
            }
        } catch (IOException ex) {
            log.debug("Could not close {}", parser.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public String getToken(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode jsonNode = parser.readValueAsTree();
            // Both the node and its text must be present; a missing access_token or a non-text
            // value throws IllegalStateException with the shared message.
            JsonNode accessToken = assertNull(jsonNode.get("access_token"));
            String token = accessToken.getTextValue();
            return assertNull(token);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    /**
     * Populate all the data elements kept under the 'nodeKey' name
     * 
     * @param data
     *            - The data structure used by artifactory in order to update
     *            the user
     * @param nodeKey
     *            - OAuth node
     * @param dataKey
     *            - artifactory data structure
     */
    protected void populateKeyIfExists(Map<String, String> data, JsonNode bodyNode, String nodeKey, String dataKey) {
        // An absent node, or one whose text value is null such as a number, leaves the map
        // unchanged instead of storing null.
        Optional.ofNullable(bodyNode.get(nodeKey))
                .map(JsonNode::getTextValue)
                .ifPresent(value -> data.put(dataKey, value));
    }

    /**
     * Creates a JSON factory for data parsing
     */
    protected JsonFactory createJsonFactory() {
        JsonFactory factory = new JsonFactory();
        // The codec is what lets parser.readValueAsTree build a tree; a factory without one cannot
        // read trees.
        factory.setCodec(new ObjectMapper(factory));
        return factory;
    }

    /**
     * Ensure there is not null passed
     */
    protected <T> T assertNull(T object) {
        // Returns the argument unchanged so it can wrap an expression inline; null throws, giving
        // every missing required field the same error message.
        if (object == null) {
            throw new IllegalStateException("Received invalid OAuth2 response body");
        }
        return object;
    }
}
