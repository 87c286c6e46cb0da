/*
 * Signs users in against an enterprise Git server and answers a small set of package-client
 * account calls that arrive through basicRequest. A PUT on the user path posts the caller's name
 * and password with Basic auth to basicurl to get an access token. It then reads the profile from
 * apiurl with that token, requires a local user already linked through the authinfo.<provider
 * name> property, stores the token for that user, and returns the token with the name and email.
 * GET whoami and DELETE user find the local user through the basictoken property instead.
 * getCreateOauthTokenModel takes a separate route: a PUT through the shared pooled REST client,
 * which yields an authentication model or an error model.
 */
package org.talleto.addon.sso.oauth.provider;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.addon.sso.oauth.HTTPException;
import org.talleto.addon.sso.oauth.client.OauthProviderRestClient;
import org.talleto.addon.sso.oauth.model.GitEnterpriseAuthPayload;
import org.talleto.addon.sso.oauth.model.GitEnterpriseModel;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.restmodel.JsonUtil;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.talleto.security.UserInfo;
import org.talleto.security.props.auth.OauthManager;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorEnum;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthGithubEnterpriseProvider extends OAuthProviderBase {

    private static final Logger log = LoggerFactory.getLogger(OAuthGithubEnterpriseProvider.class);

    /**
     * This path is relative to basicurl; getCreateOauthTokenModel appends the client id to it.
     */
    private static final String GIT_ENTERPRISE_API_V3_URL = "api/v3/authorizations/clients/";
    private static final String SLASH = "/";
    public static final String EMAIL_NODE_KEY = "email";
    public static final String NAME_NODE_KEY = "name";
    public static final String AUTHORIZATION_HEADER_KEY = "Authorization";
    public static final String TOKEN_PATH = "token";
    /**
     * The same message serves every lookup failure in whoami and logout, including a property
     * delete that returns false.
     */
    public static final String USER_NOT_EXIST_ERROR = "Requested user does not exist";

    public OAuthGithubEnterpriseProvider(String name, OAuthProviderSettings settings, OAuthProvidersTypeEnum type) {
        super(name, settings, type);
    }

    @Override
    public Map<String, String> getProps() {
        return PropsCreator.create("openid%20profile", settings);
    }

    @Override
    public String resolveUserName(Map<String, String> data) {
        // choosing login as the unique name
        return data.get("id").toLowerCase();
    }

    @Override
    public void getApiData(Map<String, String> data, InputStream response) {
        JsonFactory factory = createJsonFactory();
        JsonParser parser = null;
        try {
            parser = factory.createJsonParser(response);
            JsonNode bodyNode = parser.readValueAsTree();
            // The login field is the identity and becomes the id. resolveUserName lowercases it,
            // and findUserAndSaveExternalToken Base64-encodes it for the user lookup.
            JsonNode loginNode = assertNull(bodyNode.get("login"));
            data.put("id", assertNull(loginNode.getTextValue()));
            populateKeyIfExists(data, bodyNode, EMAIL_NODE_KEY, EMAIL_NODE_KEY);
            populateKeyIfExists(data, bodyNode, NAME_NODE_KEY, NAME_NODE_KEY);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            closeQuietly(parser, JsonParser::isClosed);
        }
    }

    @Override
    public Response basicRequest(String method, String path, HttpServletRequest request, SsoLoginModel ssoLoginModel) {

        // The path must start with /-/. Splitting /-/whoami on slashes gives "", "-" and "whoami",
        // so paths[0] is empty and paths[1] is the dash. split drops trailing empty parts, so /-/
        // yields only two parts and is rejected.
        String[] paths = path.split(SLASH);
        if (paths.length < 3 || !"".equals(paths[0]) || !"-".equals(paths[1])) {
            throw new HTTPException("Unsupported URL path (currently, only NPM client access is supported)", HttpStatus.SC_BAD_REQUEST);
        }
        // The dispatch key joins the HTTP method with the third segment, so a GET on /-/whoami
        // becomes GET.whoami. Any other pairing falls through to the default error.
        String switchstring = method + "." + paths[2];
        switch (switchstring) {
            case "PUT.user":
                return loginRequest(ssoLoginModel);
            case "DELETE.user":
                return logoutRequest(paths);
            case "GET.whoami":
                return whoamiRequest(request);
            default:
                throw new HTTPException("Unsupported URL path (currently, only NPM client access is supported)", HttpStatus.SC_BAD_REQUEST);
        }
    }

    private Response whoamiRequest(HttpServletRequest request) {
        // The header must be Bearer followed by the same token that logout looks up in the
        // basictoken user property.
        String token = request.getHeader(AUTHORIZATION_HEADER_KEY);
        if (token == null || !token.startsWith("Bearer ")) {
            throw new HTTPException("Authorization header unavailable or incorrect", HttpStatus.SC_BAD_REQUEST);
        }
        // "Bearer " is seven characters long, so "Bearer abc" leaves "abc".
        token = token.substring(7);
        UserGroupStoreService userGroupStoreService = ContextHelper.get().beanForType(UserGroupStoreService.class);
        UserInfo userInfo = userGroupStoreService.findUserByProperty("basictoken", token, true);
        if (userInfo == null) {
            throw new HTTPException(USER_NOT_EXIST_ERROR, HttpStatus.SC_BAD_REQUEST);
        }
        // Each provider keeps its per-user link under authinfo. plus its settings name, so two
        // providers never share that property.
        String key = "authinfo." + settings.getName();
        String data = userGroupStoreService.findUserProperty(userInfo.getUsername(), key);
        if (data == null) {
            throw new HTTPException(USER_NOT_EXIST_ERROR, HttpStatus.SC_BAD_REQUEST);
        }
        // The stored value must contain a dot. The part before the first dot is Base64-decoded
        // with the platform charset into the login returned as username. A value with no dot makes
        // substring throw.
        String login = new String(Base64.decodeBase64(data.substring(0, data.indexOf('.'))));
        Map<String, String> json = new HashMap<>();
        json.put("username", login);
        return Response.ok(json).build();
    }

    private Response logoutRequest(String[] paths) {
        // Logout needs a path such as /-/user/token/abc, where paths[3] must be token and paths[4]
        // is the token to look up. That path removes the basictoken of whichever user holds abc.
        if (paths.length < 5 || !TOKEN_PATH.equals(paths[3])) {
            throw new HTTPException("Unsupported URL path", HttpStatus.SC_BAD_REQUEST);
        }
        UserGroupStoreService userGroupStoreService = ContextHelper.get().beanForType(UserGroupStoreService.class);
        UserInfo userInfo = userGroupStoreService.findUserByProperty("basictoken", paths[4], true);
        if (userInfo == null) {
            throw new HTTPException(USER_NOT_EXIST_ERROR, HttpStatus.SC_BAD_REQUEST);
        }
        // Only the basictoken property is removed, and the authinfo link stays. A false result is
        // reported as a missing user.
        boolean success = userGroupStoreService.deleteUserProperty(userInfo.getUsername(), "basictoken");
        if (success) {
            return Response.ok().build();
        }
        throw new HTTPException(USER_NOT_EXIST_ERROR, HttpStatus.SC_BAD_REQUEST);
    }

    private Response loginRequest(SsoLoginModel ssoLoginModel) {
        Map<String, String> props = getProps();
        // This is the request body for the token call: the client id and secret from the
        // properties, an empty scopes array and a fixed note.
        ObjectNode outNode = JsonNodeFactory.instance.objectNode();
        outNode.put("client_id", props.get("id"));
        outNode.put("client_secret", props.get("secret"));
        outNode.put("scopes", JsonNodeFactory.instance.arrayNode());
        outNode.put("note", "OAuth2 Basic Authentication");

        try {
            // Credentials are checked before any network call. HTTPException is unchecked, so the
            // IOException catch below lets it pass through unchanged.
            if (ssoLoginModel == null || StringUtils.isEmpty(ssoLoginModel.getName()) || StringUtils.isEmpty(ssoLoginModel.getPassword())) {
                throw new HTTPException("Malformed login request. No user/password in request", HttpStatus.SC_BAD_REQUEST);
            }
            JsonNode inNode = connectToGithubServer(ssoLoginModel, props, outNode);
            Map<String, Object> responseNode = processGithubServerResponse(props, inNode);
            // A 201 Created response carries the token and the user map built by
            // processGithubServerResponse.
            return Response.status(HttpStatus.SC_CREATED).entity(responseNode).build();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Map<String, Object> processGithubServerResponse(Map<String, String> props, JsonNode inNode) throws IOException {
        HttpURLConnection apiUrlConnection = null;
        InputStream apiUrlInputStream = null;
        try {
            // The token field of the first server's reply is sent as a Bearer credential to
            // apiurl, whose JSON getApiData turns into id, email and name.
            String token = inNode.get(TOKEN_PATH).getTextValue();
            apiUrlConnection = (HttpURLConnection) new URL(props.get("apiurl")).openConnection();
            apiUrlConnection.setRequestProperty("Accept", "application/json");
            apiUrlConnection.setRequestProperty(AUTHORIZATION_HEADER_KEY, "Bearer " + token);
            Map<String, String> data = new HashMap<>();
            apiUrlInputStream = apiUrlConnection.getInputStream();
            getApiData(data, apiUrlInputStream);

            Map<String, Object> responseNode = new HashMap<>();
            Map<String, String> userNode = new HashMap<>();
            // The reply map is filled before the user check, but it is returned only if
            // findUserAndSaveExternalToken does not throw. An unlinked user therefore gets 404 and
            // no token.
            populateUserAndResponseNodes(token, data, responseNode, userNode);
            findUserAndSaveExternalToken(token, data);
            return responseNode;
        } finally {
            // This runs on success and on any exception, releasing the stream first and then the
            // connection.
            closeQuietly(apiUrlInputStream, x -> true);
            if (apiUrlConnection != null) {
                apiUrlConnection.disconnect();
            }
        }
    }

    private JsonNode connectToGithubServer(SsoLoginModel ssoLoginModel, Map<String, String> props, ObjectNode outNode) throws IOException {
        InputStream basicUrlInputStream = null;
        OutputStream basicUrlOutputStream = null;
        HttpURLConnection basicUrlConnection = null;
        JsonParser parser = null;
        JsonGenerator generator = null;
        try {
            JsonFactory factory = createJsonFactory();
            // The credentials become a Basic header value: name:password is turned into bytes with
            // the platform default charset and then Base64-encoded.
            String userpass = ssoLoginModel.getName() + ":" + ssoLoginModel.getPassword();
            String authentication = Base64.encodeBase64String(userpass.getBytes());
            basicUrlConnection = connectToBasicUrl(props.get("basicurl"), authentication);
            // HttpURLConnection refuses output once input has been read, so the JSON body has to
            // be written before getInputStream sends the request and reads the reply.
            basicUrlOutputStream = basicUrlConnection.getOutputStream();
            generator = factory.createJsonGenerator(basicUrlOutputStream);
            generator.writeTree(outNode);
            basicUrlInputStream = basicUrlConnection.getInputStream();
            parser = factory.createJsonParser(basicUrlInputStream);
            return parser.readValueAsTree();
        } finally {
            // Every resource is released whether or not the exchange succeeded, and the connection
            // is disconnected last.
            closeQuietly(generator, JsonGenerator::isClosed);
            closeQuietly(parser, JsonParser::isClosed);
            closeQuietly(basicUrlOutputStream, x -> true);
            closeQuietly(basicUrlInputStream, x -> true);
            if (basicUrlConnection != null) {
                basicUrlConnection.disconnect();
            }
        }
    }

    private HttpURLConnection connectToBasicUrl(String basicUrl, String authentication) throws IOException {
        HttpURLConnection basicUrlConnection;
        basicUrlConnection = (HttpURLConnection) new URL(basicUrl).openConnection();
        // setDoOutput allows a request body, and the reply is requested as JSON.
        basicUrlConnection.setDoOutput(true);
        basicUrlConnection.setRequestMethod("POST");
        basicUrlConnection.setRequestProperty(AUTHORIZATION_HEADER_KEY,
                "Basic " + authentication);
        basicUrlConnection.setRequestProperty("Accept", "application/json");
        return basicUrlConnection;
    }

    private void findUserAndSaveExternalToken(String token, Map<String, String> data) {
        // The lookup value is the Base64 form of the login id, matched against the
        // authinfo.<provider name> property of local users.
        String unique = Base64.encodeBase64String(data.get("id").getBytes());
        UserGroupStoreService userGroupStoreService = ContextHelper.get().beanForType(UserGroupStoreService.class);
        String key = "authinfo." + settings.getName();
        UserInfo userInfo = userGroupStoreService.findUserByProperty(key, unique, true);
        if (userInfo == null) {
            // A login the Git server accepts but no local user is linked to ends with 404.
            throw new HTTPException("Given user is not registered with Artifactory", HttpStatus.SC_NOT_FOUND);
        }
        OauthManager oauthManager = ContextHelper.get().beanForType(OauthManager.class);
        // A null result from addExternalToken counts as a failed save and is reported as 500.
        TokenKeyValue tokenKeyValue = oauthManager.addExternalToken(userInfo.getUsername(), token);
        if (tokenKeyValue == null) {
            throw new HTTPException("Could not add access token to database", HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void populateUserAndResponseNodes(String token, Map<String, String> data, Map<String, Object> responseNode, Map<String, String> userNode) {
        userNode.put(NAME_NODE_KEY, data.get(NAME_NODE_KEY));
        // name may be null if the profile had none; a missing email is replaced by a fixed
        // placeholder address.
        userNode.put(EMAIL_NODE_KEY, data.getOrDefault(EMAIL_NODE_KEY, "npme@example.com"));
        responseNode.put(TOKEN_PATH, token);
        responseNode.put("user", userNode);
    }

    @Override
    public OauthModel getCreateOauthTokenModel(String basicauth) {
        CloseableHttpResponse response = null;
        OauthModel oauthModel;
        try {
            Map<String, String> props = this.getProps();
            String clientId = props.get("id");
            String baseUrl = props.get("basicurl");
            // The payload holds the client secret, no scopes, and the same fixed note that
            // loginRequest uses.
            GitEnterpriseAuthPayload gitEnterpriseAuthPayload = new GitEnterpriseAuthPayload(props.get("secret"), new String[]{}, "OAuth2 Basic Authentication");
            Map<String, String> headers = Maps.newHashMap();
            // basicauth goes into the Authorization header unchanged, so the caller must supply
            // the full header value.
            headers.put("Authorization", basicauth);
            // A trailing slash is added when missing, so that appending the API path and then the
            // client id gives basicurl/api/v3/authorizations/clients/<id>.
            if (!baseUrl.endsWith(SLASH)) {
                baseUrl = baseUrl + SLASH;
            }
            String uri = baseUrl + GIT_ENTERPRISE_API_V3_URL + clientId;
            String payloadString = JsonUtil.jsonToString(gitEnterpriseAuthPayload);

            OauthProviderRestClient restClient = ContextHelper.get().beanForType(OauthProviderRestClient.class);
            // This method owns the response: the finally block consumes its entity and closes it,
            // which returns the pooled connection.
            response = restClient.executePutRequest(uri, payloadString, headers);
            oauthModel = parseResponse(response);
            log.debug("Authentication with git enterprise succeeded");
        } catch (IOException e) {
            // Only an IOException lands here. The status of a response already received is kept,
            // otherwise 500 is used, and in both cases the model carries BAD_REQUEST.
            int responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR /*default*/;
            if (response != null) {
                responseCode = response.getStatusLine().getStatusCode();
            }
            oauthModel = new OauthErrorModel(responseCode, OauthErrorEnum.BAD_REQUEST);
            log.error("failed to connect to git enterprise:" + OauthErrorEnum.BAD_REQUEST, e);
        } finally {
            try {
                if (response != null) {
                    EntityUtils.consume(response.getEntity());
                }
            } catch (IOException e) {
                log.debug("consuming entity input stream failure", e);
            }
            IOUtils.closeQuietly(response);
        }
        return oauthModel;
    }

    private OauthModel parseResponse(CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        OauthModel model;
        // Statuses 200 to 299 count as success: the body maps to GitEnterpriseModel and its hashed
        // token becomes the authentication token. Any other status maps the body to an error model
        // carrying that status.
        if (statusCode >= 200 && statusCode < 300) {
            GitEnterpriseModel gitEnterpriseModel = JsonUtil.mapDataToModel(response.getEntity().getContent(), GitEnterpriseModel.class);
            String hashedToken = gitEnterpriseModel.getHashedToken();
            model = new AuthenticationModel(hashedToken, gitEnterpriseModel.getCreateAt());
        } else {
            model = JsonUtil.mapDataToModel(response.getEntity().getContent(), OauthErrorModel.class);
            ((OauthErrorModel) model).setStatusCode(statusCode);
        }
        return model;
    }
}
