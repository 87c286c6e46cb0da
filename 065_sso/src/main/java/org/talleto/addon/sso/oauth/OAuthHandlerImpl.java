/*
 * Runs the OAuth2 authorization-code login for the providers set in the central security
 * descriptor. getActiveProviders builds one authorization URL per enabled provider, each with a
 * fresh random state id, and stores a JSON map of state id to provider name in a short-lived
 * Base64 cookie. On the callback, handleLoginResponse matches the state id against that cookie,
 * posts the code to the provider's token URL, calls its API with the bearer token, then finds,
 * binds or creates the local user and authenticates the session. The state cookie is cleared in a
 * finally block, and the browser is sent to a token-carrying target or the home page. Provider
 * objects are rebuilt from the live configuration on every lookup, so no provider state is kept
 * between calls.
 */
package org.talleto.addon.sso.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.addon.oauth.OAuthLoginUrl;
import org.talleto.addon.oauth.OAuthProvidersTypeEnum;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.addon.sso.oauth.provider.OAuthCloudFoundryProvider;
import org.talleto.addon.sso.oauth.provider.OAuthFacebookProvider;
import org.talleto.addon.sso.oauth.provider.OAuthGithubEnterpriseProvider;
import org.talleto.addon.sso.oauth.provider.OAuthGoogleProvider;
import org.talleto.addon.sso.oauth.provider.OAuthLinkedInProvider;
import org.talleto.addon.sso.oauth.provider.OAuthOpenIDConnectProvider;
import org.talleto.addon.sso.oauth.provider.OAuthProvider;
import org.talleto.addon.sso.oauth.provider.OAuthWordPressProvider;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserGroupService;
import org.talleto.descriptor.security.oauth.OAuthProviderSettings;
import org.talleto.descriptor.security.oauth.OAuthSettings;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SimpleUser;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.UserInfo;
import org.talleto.security.props.auth.PropsAuthenticationToken;
import org.talleto.security.props.auth.model.OauthErrorEnum;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.util.HttpUtils;
import org.talleto.util.SessionUtils;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static javax.servlet.http.HttpServletResponse.SC_NOT_FOUND;
import static javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

public class OAuthHandlerImpl implements OAuthHandler {

    private static final Logger log = LoggerFactory.getLogger(OAuthHandler.class);

    /**
     * Read only by calcStateString, whose value travels back from the provider as the second part
     * of the state parameter.
     */
    private static final String REDIRECT_TO_OTHER_SERVICE_QUERY_PARAM = "redirectTo";

    /**
     * Joins the state id to the redirect token inside the state parameter, for example id "42" and
     * token "abc" give "42~abc".
     */
    static final String QUERY_STRING_DELIMITER = "~";
    static final String STATE_PARAM = "state";
    /**
     * Written by getActiveProviders, read by validateOAuthState and cleared by deleteStateCookies,
     * so all three must agree on this name.
     */
    private static final String OAUTH_COOKIE_NAME = "oauth_state";

    private final AuthorizationService authorizationService;
    private final UserGroupService userGroupService;
    private final UserGroupStoreService userGroupStoreService;
    private final SingleSignOnService singleSignOnService;
    /**
     * Produces the state ids. getInstance throws NoSuchAlgorithmException when "SHA1PRNG" is
     * unavailable, which is why the constructor declares it.
     */
    private SecureRandom random;
    /**
     * Static and reassigned by every constructor call, so all instances share whichever mapper was
     * built last; it writes and reads the JSON inside the state cookie.
     */
    private static ObjectMapper objectMapper;

    @Autowired
    public OAuthHandlerImpl(AuthorizationService authorizationService, UserGroupService userGroupService,
            UserGroupStoreService userGroupStoreService, SingleSignOnService singleSignOnService)
            throws NoSuchAlgorithmException {
        this.authorizationService = authorizationService;
        this.userGroupService = userGroupService;
        this.userGroupStoreService = userGroupStoreService;
        this.singleSignOnService = singleSignOnService;
        this.random = SecureRandom.getInstance("SHA1PRNG");
        objectMapper = new ObjectMapper();
    }

    /**
     * Returns null rather than an empty list when the settings are absent or integration is off,
     * so callers must handle null.
     */
    public List<OAuthLoginUrl> getActiveProviders(HttpServletRequest request, HttpServletResponse response)
            throws JsonProcessingException {

        OAuthSettings oauthSettings = getOAuthSettings();
        if (oauthSettings == null || !oauthSettings.getEnableIntegration()) {
            return null;
        }
        // Filled as a side effect of the map step below, so it is complete only after collect has
        // run.
        Map<String, String> providerMap = new HashMap<>();
        List<OAuthLoginUrl> result = getProviderList().stream()
                .map(p -> generateOAuthLoginURL(request, p, providerMap))
                .collect(Collectors.toList());

        // No cookie is written when no enabled provider resolves, and a later callback then fails
        // the cookie check.
        if (!providerMap.isEmpty()) {
            // For example {"-731":"google"}; generateOAuthStateCookie then Base64-encodes this
            // JSON.
            String providersStateMap = objectMapper.writeValueAsString(providerMap);
            Cookie cookie = generateOAuthStateCookie(providersStateMap);
            response.addCookie(cookie);
        }
        return result;
    }

    public URI handleLoginResponse(HttpServletRequest request, HttpServletResponse response) {
        log.debug("Handling OAuth2 login response");

        // the redirect query param receiving the service to be redirected to after OAuth server redirection is optional
        List<String> state = Arrays.asList(assertNull(request.getParameter(STATE_PARAM), STATE_PARAM).split(QUERY_STRING_DELIMITER));
        UserInfo userInfo = null;

        try {
            // assertPredicate throws when the predicate holds, so the empty list produced by a
            // state of "~" fails with "no states".
            String stateId = assertPredicate(state, List::isEmpty, "no states").get(0);
            // The state is checked before the provider's error parameter, so a forged or stale
            // callback is rejected even if it carries an error.
            OAuthProvider provider = validateOAuthState(request, stateId);
            assertError(request);

            Map<String, String> data = new HashMap<>();
            // The same data map goes through the token step, the API step and the login, so
            // entries added by one step are visible to the steps after it.
            String token = getTokenFromAuthServer(request, stateId, provider, provider.getProps(), data);
            populateApiData(provider, provider.getProps(), data, token);

            userInfo = tryToLoginToArtifactory(data, provider, request, provider.getProps());
        } catch (Exception e) {
            log.error("Error handling OAuth2 login: {}", e.getMessage());
            log.debug("Error handling OAuth2 login: ", e);
            // Checked exceptions such as JSON or I/O failures are only logged; userInfo stays null
            // and the flow falls through to the default home page. Runtime exceptions are rethrown
            // after the finally block has run.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        } finally {
            // Runs after both success and failure inside the try, so a state id can be used only
            // once per cookie.
            deleteStateCookies(request, response);
        }

        try {
            // A null userInfo makes extractRedirectUrlFromToken return empty, so a failed login
            // always lands on the default home page.
            return new URI(getRedirectToBaseUrl(request, state, userInfo));
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Re-adds each matching cookie with an empty value and max age 0, which tells the browser to
     * drop it; the path "/" must match the one set in generateOAuthStateCookie, or the browser
     * keeps the original.
     */
    private void deleteStateCookies(HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            Arrays.stream(cookies)
                    .filter(c -> c.getName().equals(OAUTH_COOKIE_NAME))
                    .forEach(c -> {
                        c.setValue("");
                        c.setPath("/");
                        c.setMaxAge(0);
                        response.addCookie(c);
                    });
        }
    }

    /**
     * Decodes the cookie from Base64, parses the JSON into a map and looks up the request's state
     * id. Throws IllegalStateException when there are no cookies, no state cookie, an empty map or
     * an unknown id. It can still return null when the named provider has since been disabled or
     * removed.
     */
    private OAuthProvider validateOAuthState(HttpServletRequest request, String stateIdFromRequest) throws IOException {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            throw new IllegalStateException("No Cookies were sent");
        }

        // Only the first cookie with this name is used.
        Optional<Cookie> stateCookie = Arrays.stream(cookies).filter(c -> c.getName().equals(OAUTH_COOKIE_NAME))
                .findFirst();

        if (!stateCookie.isPresent() || stateCookie.get().getValue() == null) {
            throw new IllegalStateException("OAuth state cookie missing");
        }

        String oauthCookie = stateCookie.get().getValue();
        TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {
        };
        // readValue throws IOException on malformed JSON, which handleLoginResponse logs without
        // rethrowing.
        Map<String, String> oauthStateMap = objectMapper.readValue(Base64.decodeBase64(oauthCookie), typeRef);

        if (oauthStateMap.isEmpty()) {
            throw new IllegalStateException("OAuth provider map is empty");
        }

        String providerName = oauthStateMap.get(stateIdFromRequest);
        if (providerName == null) {
            log.warn("OAuth state mismatch: state from request: {} ; state cookie: {}", stateIdFromRequest,
                    oauthCookie);
            throw new IllegalStateException("OAuth state mismatch");
        }

        return findProviderByName(providerName);
    }

    /**
     * A provider that denies or fails the authorization reports it in the "error" query parameter
     * instead of sending a code.
     */
    private void assertError(HttpServletRequest request) {
        String error = request.getParameter("error");
        if (error != null) {
            throw new IllegalStateException("OAuth2 authentication server error: " + error);
        }
    }

    /**
     * Skips the API call entirely when the token is null, leaving data with only what the token
     * step added. The connection is disconnected in every case once it has been opened.
     */
    private void populateApiData(OAuthProvider provider, Map<String, String> props, Map<String, String> data, String token) throws
            IOException {
        HttpURLConnection connection = null;
        try {
            if (token != null) {
                // The provider builds the query string from data, so values gathered in the token
                // step can shape the API URL.
                connection = getApiConnection(props, token, provider.getApiUrlQueryParams(data));
                try (InputStream responseStream = connection.getInputStream()) {
                    provider.getApiData(data, responseStream);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Receives only the state id (part 0 of the split), not the full state string that was sent in
     * the authorization URL.
     */
    private String getTokenFromAuthServer(HttpServletRequest request, String state, OAuthProvider provider, Map<String, String> props, Map<String, String> data)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getTokenConnection(request,
                    props,
                    assertNull(request.getParameter("code"), "code"),
                    state);
            return getTokenFromResponse(connection, provider, data);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only the response stream is closed here; the caller disconnects the connection.
     */
    private String getTokenFromResponse(HttpURLConnection connection, OAuthProvider provider, Map<String, String> data)
            throws IOException {
        try (InputStream responseStream = connection.getInputStream()) {
            return provider.getToken(data, responseStream);
        }
    }

    /**
     * Throws when the value is null and otherwise returns it unchanged, so calls can be chained;
     * the message ends in "<reason> is null".
     */
    private <T> T assertNull(T object, String reason) {
        return assertPredicate(object, Objects::isNull, reason + " is null");
    }

    /**
     * The predicate describes the invalid case: a true result throws with the "Received invalid
     * OAuth2 response." prefix, and a false one returns the object.
     */
    private <T> T assertPredicate(T object, Function<T, Boolean> predicate, String reason) {
        if (predicate.apply(object)) {
            throw new IllegalStateException("Received invalid OAuth2 response. " + reason);
        }
        return object;
    }

    /**
     * Hands the request to the named provider's basicRequest. An unknown or disabled provider
     * becomes a 404 whose JSON body has "error" and "reason". Any other exception whose message
     * contains "code: 401" becomes a bodyless 401, and all remaining exceptions become a 500.
     */
    @Override
    public Response handleLogin(String method, String name, String path, HttpServletRequest request, SsoLoginModel ssoLoginModel) {
        try {
            OAuthProvider provider = findProviderByName(name);
            if (provider == null) {
                throw new HTTPException("OAuth2 API requested provider '" + name + "' does not exist", SC_NOT_FOUND);
            }

            return provider.basicRequest(method, path, request, ssoLoginModel);
        } catch (HTTPException e) {
            log.error("{} {}: {}", e.getStatus(), e.getStatusPhrase(), e.getMessage(), e);
            return Response.status(e.getStatus())
                    .entity(ImmutableMap.of("error", e.getStatusPhrase(), "reason", e.getMessage()))
                    .build();
        } catch (Exception e) {
            if (StringUtils.contains(e.getMessage(), "code: 401")) {
                return Response.status(SC_UNAUTHORIZED).build();
            }
            log.error("The server encountered an error during OAuth authentication", e);
            return Response.serverError().build();
        }
    }

    /**
     * Empty when the OAuth settings are absent or carry no default npm value, because Optional.map
     * turns a null result into empty.
     */
    public Optional<String> getNpmLoginHandler() {
        return Optional.ofNullable(getOAuthSettings()).map(OAuthSettings::getDefaultNpm);
    }

    /**
     * An unknown or disabled provider gives 401 BAD_CREDENTIAL. A provider whose type is set but
     * is not github gives 400, while a null type passes through to the provider.
     */
    public OauthModel getCreateToken(String providerName, String basicAuth) {
        OAuthProvider provider = findProviderByName(providerName);
        if (provider == null) {
            return new OauthErrorModel(SC_UNAUTHORIZED, OauthErrorEnum.BAD_CREDENTIAL);
        }

        // handle only github
        if (provider.getType() != null && !provider.getType().equals(OAuthProvidersTypeEnum.github)) {
            log.error("The default oauth provider configured isn't supported");
            return new OauthErrorModel(SC_BAD_REQUEST, OauthErrorEnum.BAD_REQUEST);
        }

        return provider.getCreateOauthTokenModel(basicAuth);
    }

    /**
     * The redirect token is part 1 of the split state, or "" when there is none; a blank or
     * missing target falls back to the home page.
     */
    private String getRedirectToBaseUrl(HttpServletRequest request, List<String> state, UserInfo userInfo) {
        return extractRedirectUrlFromToken(userInfo, state.size() > 1 ? state.get(1) : "").filter(StringUtils::isNotBlank).orElseGet(() ->
                getDefaultHomePage(request));
    }

    /**
     * Prefers the configured URL base and uses the servlet context URL derived from the request
     * only when that base is blank.
     */
    private String getDefaultHomePage(HttpServletRequest request) {
        String url = ContextHelper.get().getCentralConfig().getDescriptor().getUrlBase();
        if (StringUtils.isNotBlank(url)) {
            return url;
        } else {
            return HttpUtils.getServletContextUrl(request);
        }
    }


    /**
     * Needs a logged-in user, a redirect token that singleSignOnService verifies as a JWT, and a
     * non-blank redirect URL inside it. Only then does it build a target URL carrying a token for
     * that user, plus any extra OpenID parameters taken from the JWT; every other case yields
     * empty.
     */
    private Optional<String> extractRedirectUrlFromToken(UserInfo userInfo, String redirectToken) {
        if (userInfo == null) {
            return Optional.empty();
        }
        Optional<JwtAccessToken> jwtAccessToken = singleSignOnService.extractAndVerifyToken(redirectToken);
        Optional<String> redirectTarget = jwtAccessToken.map(token -> singleSignOnService.extractRedirectUrlFromToken(token).orElse("")).filter(StringUtils::isNotBlank);
        if (redirectTarget.isPresent()) {
            Map<String, String> extraArgs = singleSignOnService.extractExtraOpenidParameters(jwtAccessToken.get());
            return Optional.of(singleSignOnService.getRedirectTargetUrlWithToken(userInfo.getUsername(), userInfo, redirectTarget.get(), extraArgs));
        }
        return Optional.empty();
    }

    /**
     * Used both in the authorization URL and in the token request, so the two redirect_uri values
     * match; for a base B the result is "B/api/oauth2/loginResponse".
     */
    private String getOAuthRedirectPageUrl(HttpServletRequest request) {
        return getDefaultHomePage(request) + "/api/oauth2/loginResponse";
    }

    /**
     * Keeps the configured order. findProviderByName returns the first enabled match per name, so
     * two enabled settings with the same name both yield the first one's provider. It calls
     * getOAuthSettings without a null check; getActiveProviders checks for null before calling it.
     */
    private List<OAuthProvider> getProviderList() {
        return getOAuthSettings().getOauthProvidersSettings().stream()
                .filter(OAuthProviderSettings::getEnabled)
                .map(OAuthProviderSettings::getName)
                .map(this::findProviderByName)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Skips settings with a blank name, a disabled flag or no provider type, and builds a new
     * provider object for the first match. A null or unmatched name gives null.
     */
    private OAuthProvider findProviderByName(String name) {
        return getOAuthSettings().getOauthProvidersSettings().stream().filter(p -> StringUtils.isNotBlank(p.getName()))
                .filter(p -> p.getName().equals(name))
                .filter(OAuthProviderSettings::getEnabled)
                .filter(p -> p.getProviderType() != null)
                .map(p -> provideByName(name, p))
                .findFirst()
                .orElse(null);
    }

    private OAuthProvider provideByName(String name, OAuthProviderSettings oAuthProviderSettings) {
        // valueOf throws IllegalArgumentException when the configured type string matches no enum
        // constant; a constant that is not listed in the switch falls through to return null.
        OAuthProvidersTypeEnum type = OAuthProvidersTypeEnum.valueOf(oAuthProviderSettings.getProviderType());
        switch (type) {
            case facebook:
                return new OAuthFacebookProvider(name, oAuthProviderSettings, type);
            case github:
                return new OAuthGithubEnterpriseProvider(name, oAuthProviderSettings, type);
            case openId:
                return new OAuthOpenIDConnectProvider(name, oAuthProviderSettings, type);
            case wordpress:
                return new OAuthWordPressProvider(name, oAuthProviderSettings, type);
            case linkedIn:
                return new OAuthLinkedInProvider(name, oAuthProviderSettings, type);
            case google:
                return new OAuthGoogleProvider(name, oAuthProviderSettings, type);
            case cloudfoundry:
                return new OAuthCloudFoundryProvider(name, oAuthProviderSettings, type);
        }
        return null;
    }

    /**
     * @param providerMap will be used at oauth callback phase to verify the state and provider
     * @return represents an oauth login URL to an oauth provider
     */
    private OAuthLoginUrl generateOAuthLoginURL(HttpServletRequest request, OAuthProvider provider, Map<String, String> providerMap) {
        String stateID = String.valueOf(random.nextLong());
        // With id "42" and redirectTo "abc" this is "42~abc"; without redirectTo it is "42~".
        String stateString = calcStateString(request, stateID);

        Map<String, String> props = provider.getProps();

        StringBuilder builder = new StringBuilder();
        // The auth URL goes first, so the first parameter gets "?" unless the auth URL already
        // contains one, in which case it gets "&".
        builder.append(props.get("authurl"));
        appendKeyAndValue(builder, "client_id", props.get("id"));
        appendKeyAndValue(builder, "scope", props.get("scope"));
        appendKeyAndValue(builder, "redirect_uri", getOAuthRedirectPageUrl(request));
        appendKeyAndValue(builder, STATE_PARAM, stateString);
        appendKeyAndValue(builder, "response_type", "code");
        appendKeyAndValue(builder, "approval_prompt", "auto");
        // Added only when the provider configures an "hd" value, because appendKeyAndValue skips
        // blank values.
        appendKeyAndValue(builder, "hd", props.get("hd"));

        // The key is the bare id, not the full state string, which matches the part 0 that
        // handleLoginResponse looks up.
        providerMap.put(stateID, provider.getName());

        return OAuthLoginUrl.builder()
                .name(props.get("label"))
                .url(builder.toString())
                .type(provider.getType())
                .build();
}

    /**
     * Encodes the JSON with the platform default charset. HttpOnly keeps page scripts from reading
     * it, and path "/" sends it to the callback path; the callback must arrive within 180 seconds.
     */
    static Cookie generateOAuthStateCookie(String oauthCookieValue) {
        byte[] encodedValue = Base64.encodeBase64(oauthCookieValue.getBytes());
        Cookie cookie = new Cookie(OAUTH_COOKIE_NAME, new String(encodedValue));
        cookie.setMaxAge(60 * 3); // 3 minutes
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        return cookie;
    }

    /**
     * A missing redirectTo parameter still leaves the trailing "~", which split later drops.
     */
    private String calcStateString(HttpServletRequest request, String stateID) {
        return stateID + QUERY_STRING_DELIMITER + Optional.ofNullable(request.getParameter(REDIRECT_TO_OTHER_SERVICE_QUERY_PARAM)).orElse("");
    }

    /**
     * Blank values are skipped. The separator depends on whether "?" appears anywhere in the
     * builder so far, e.g. "A" then client_id x then scope y gives "A?client_id=x&scope=y".
     */
    private StringBuilder appendKeyAndValue(StringBuilder builder, String key, String value) {
        if (StringUtils.isBlank(value)) {
            return builder;
        }
        return builder.append((builder.indexOf("?") >= 0) ? "&" : "?")
                .append(key).append("=").append(value);
    }

    /**
     * Builds the form body code, state, optional client credentials, optional hd, redirect_uri and
     * grant_type. The exchange itself happens when the caller reads getInputStream. An IOException
     * becomes an IllegalStateException, which handleLoginResponse rethrows, while errors from
     * closing the stream are ignored.
     */
    private HttpURLConnection getTokenConnection(HttpServletRequest request, Map<String, String> props, String code, String state) {
        OutputStream ostream = null;
        try {
            // Only the exact string "true" moves the credentials into a Basic header; any other
            // value sends them in the form body.
            boolean sendBasic = "true".equals(props.get("sendBasic"));

            HttpURLConnection connection = (HttpURLConnection) new URL(props.get("tokenurl")).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            if (sendBasic) {
                // Sends "id:secret" in Base64 as the Basic credentials.
                String auth = props.get("id") + ":" + props.get("secret");
                auth = Base64.encodeBase64String(auth.getBytes());
                connection.setRequestProperty("Authorization", "Basic " + auth);
            }

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // getOutputStream connects, so the headers and method must be set before this line;
            // setting request properties after connecting throws.
            ostream = connection.getOutputStream();
            ostream.write("code=".getBytes());
            ostream.write(code.getBytes());

            ostream.write("&state=".getBytes());
            ostream.write(state.getBytes());

            if (!sendBasic) {
                ostream.write("&client_id=".getBytes());
                ostream.write(props.get("id").getBytes());
                ostream.write("&client_secret=".getBytes());
                ostream.write(props.get("secret").getBytes());
            }

            if (StringUtils.isNotBlank(props.get("hd"))) {
                ostream.write("&hd=".getBytes());
                ostream.write(props.get("hd").getBytes());
            }

            ostream.write("&redirect_uri=".getBytes());
            ostream.write(getOAuthRedirectPageUrl(request).getBytes());
            ostream.write("&grant_type=authorization_code".getBytes());

            return connection;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            try {
                if (ostream != null) {
                    ostream.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * The query string from the provider is appended to "apiurl" exactly as given, so it must
     * carry its own "?". The request goes out as a GET with a bearer token when the caller reads
     * the response.
     */
    private HttpURLConnection getApiConnection(Map<String, String> props, String token, String queryParams) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(props.get("apiurl") + queryParams).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            return connection;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Validates the provider data first. The Base64 of the provider's "id" is stored under the
     * user property "authinfo.<provider name>", and that pair is how a later login finds the same
     * user.
     */
    private UserInfo tryToLoginToArtifactory(Map<String, String> data, OAuthProvider provider, HttpServletRequest request, Map<String, String> props) {
        provider.validate(props, data);

        String unique = Base64.encodeBase64String(data.get("id").getBytes());
        String key = "authinfo." + provider.getName();
        // A null persist setting counts as false.
        boolean persistUsers = Optional.ofNullable(getOAuthSettings().getPersistUsers()).orElse(false);
        String name = provider.resolveUserName(data);
        UserInfo userInfo = getOrCreateUserInfo(name, persistUsers, unique, key);
        SimpleUser user = updateUserIfNeeded(data, userInfo);
        setSessionAuthentication(request, unique, key, user, name);

        return userInfo;
    }

    /**
     * Marks the token as authenticated and stores it both in the session and in the current
     * thread's security context, then records the login time and remote address under the resolved
     * name.
     */
    private void setSessionAuthentication(HttpServletRequest request, String unique, String key, SimpleUser user, String name) {
        Authentication auth = new PropsAuthenticationToken(user, key, unique, user.getAuthorities());
        auth.setAuthenticated(true);
        SessionUtils.setAuthentication(request, auth, true);
        SecurityContextHolder.getContext().setAuthentication(auth);

        // update last login       
        userGroupService.updateUserLastLogin(name, System.currentTimeMillis(), request.getRemoteAddr());
    }

    /**
     * Works on a copy of the user and forces the realm to "oauth". The email is overwritten
     * whenever the data has that key, even if it is unchanged. Changes are saved only for
     * non-transient users, but the returned SimpleUser always reflects the copy once anything has
     * changed.
     */
    private SimpleUser updateUserIfNeeded(Map<String, String> data, UserInfo userInfo) {
        MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(userInfo);
        boolean isMutated = false;

        if (StringUtils.isBlank(userInfo.getRealm()) || !"oauth".equals(userInfo.getRealm())) {
            mutableUserInfo.setRealm("oauth");
            isMutated = true;
        }

        if (data.containsKey("email")) {
            mutableUserInfo.setEmail(data.get("email"));
            isMutated = true;
        }

        if (isMutated) {
            if (!userInfo.isTransientUser()) {
                userGroupService.updateUser(mutableUserInfo, false);
            }
            userInfo = mutableUserInfo;
        }

        return new SimpleUser(userInfo);
    }

    /**
     * Read fresh from the central config on each call, so configuration changes apply to the next
     * request; the result may be null.
     */
    private OAuthSettings getOAuthSettings() {
        return ContextHelper.get().getCentralConfig().getDescriptor().getSecurity().getOauthSettings();
    }

    /**
     * Manage the persistence logic
     *
     * @param name          - given or generated name
     * @param genUsers      whether users are persisted
     * @param unique        the id of the user
     * @param key           - Key in the user properties holding the user info
     * @return UserInfo object
     */
    private UserInfo getOrCreateUserInfo(String name, boolean genUsers, String unique, String key) {
        // Looks up the user whose property key holds this provider id; null means the provider
        // identity is not yet linked to anyone.
        UserInfo userInfo = userGroupStoreService.findUserByProperty(key, unique, true);
        OAuthBindTask bindTask = resolveBindTask(userInfo, name);
        // Two cases abort the login by throwing. A found user with no session, or one matching the
        // session, is returned as found.
        switch (bindTask) {
            case newUserFromOAuthName:
                userInfo = createNewUser(name, genUsers, key, unique);
                break;
            case associateTokenToLoggedInUser:
                userInfo = bindTokenToUser(genUsers, key, unique);
                break;
            case matchingUserNotLoggedIn:
                stopLoginProcess(String.format("Binding token to existing user: '%s' is allowed only through the user profile page", name));
                break;
            case loginUserAssociatedWithAnotherToken:
                String username = userInfo == null ? "null" : userInfo.getUsername();
                stopLoginProcess(String.format("The token is already attached to another user: '%s'", username));
                break;
            case loggedInUserAndTokenMatch:
                // do nothing
                break;
        }

        return userInfo;
    }

    /**
     * With no linked user: a logged-in session links to it, an unused name creates a user, and an
     * existing name with no session is refused. With a linked user: no session or the same session
     * user matches, and a different session user, e.g. linked "alice" while logged in as "bob", is
     * refused.
     */
    private OAuthBindTask resolveBindTask(UserInfo userInfo, String name) {
        String currentUsername = null;
        // Anonymous sessions count as not logged in.
        if (authorizationService.isAuthenticated() && !authorizationService.isAnonymous()) {
            currentUsername = authorizationService.currentUsername();
        }
        if (userInfo == null) {
            if (currentUsername != null) {
                // logged
                return OAuthBindTask.associateTokenToLoggedInUser;
            } else if (!userGroupStoreService.userExists(name)) {
                // not logged and no matching user
                return OAuthBindTask.newUserFromOAuthName;
            } else {
                // not logged, but matching user exist
                return OAuthBindTask.matchingUserNotLoggedIn;
            }
        } else {
            if (currentUsername == null) {
                // not logged
                return OAuthBindTask.loggedInUserAndTokenMatch;
            } else if (!userInfo.getUsername().equals(currentUsername)) {
                // logged with user different userToken
                return OAuthBindTask.loginUserAssociatedWithAnotherToken;
            } else {
                // logged with same
                return OAuthBindTask.loggedInUserAndTokenMatch;
            }
        }
    }

    /**
     * Always throws an IllegalStateException, which handleLoginResponse rethrows as a runtime
     * exception.
     */
    private void stopLoginProcess(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Links the provider id to the current session user. The property is stored only when users
     * are persisted; otherwise a later login finds no linked user and goes through the unlinked
     * branch of resolveBindTask again.
     */
    private UserInfo bindTokenToUser(boolean genUsers, String key, String unique) {
        String currentUserName = authorizationService.currentUsername();
        UserInfo userInfo = userGroupService.findOrCreateExternalAuthUser(currentUserName, !genUsers, true);
        if (genUsers) {
            userGroupStoreService.addUserProperty(currentUserName, key, unique);
        }
        return userInfo;
    }

    /**
     * Same as bindTokenToUser, but for the name the provider resolved instead of the session user.
     */
    private UserInfo createNewUser(String name, boolean genUsers, String key, String unique) {
        UserInfo userInfo = userGroupService.findOrCreateExternalAuthUser(name, !genUsers, true);
        if (genUsers) {
            userGroupStoreService.addUserProperty(name, key, unique);
        }
        return userInfo;
    }

    /**
     * Returned by resolveBindTask and handled by the switch in getOrCreateUserInfo.
     */
    private enum OAuthBindTask {
        newUserFromOAuthName,
        associateTokenToLoggedInUser,
        matchingUserNotLoggedIn,
        loggedInUserAndTokenMatch,
        loginUserAssociatedWithAnotherToken
    }
}
