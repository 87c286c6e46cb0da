/*
 * Issues and checks short-lived tokens that carry a single sign-on handshake between this server
 * and a calling service, keeping handshake data as a JSON extension inside each token. A
 * login-link token stores the return URL and caller service id; after login, a redirect token
 * embedding the user with groups is appended to the return URL, either plainly as "token" or, when
 * other OpenID arguments exist, encrypted as "code" with the state. The caller exchanges that code
 * for an identity token whose audience starts with the service id and whose lifetime follows the
 * UI session timeout. Extensions are written through a shared mapper whose filter drops
 * blacklisted property names.
 */
package org.talleto.addon.sso.openid;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.security.SimpleUser;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.props.auth.EncryptedTokenManager;
import org.talleto.util.HttpUtils;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.rest.group.GroupResponse;
import org.jalrenor.access.rest.user.UserWithGroups;
import org.jalrenor.access.rest.user.UserWithGroupsResponse;
import org.jalrenor.access.token.JwtAccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.util.Base64Utils;

/**
 * @see SingleSignOnService
 */
public class SingleSignOnServiceImpl implements SingleSignOnService {

    private static final Logger log = LoggerFactory.getLogger(SingleSignOnServiceImpl.class);
    /**
     * Lifetime in seconds of the token that createRedirectToken puts on the redirect URL.
     */
    private static final long EXPIRES_IN_SECONDS = 60;
    /**
     * 600 seconds; lifetime of the token reissued with the state parameter.
     */
    private static final long REDIRECT_URL_EXPIRES_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10);
    /**
     * 1800 seconds; lifetime of the login-link token.
     */
    private static final long LOGIN_URL_EXPIRES_IN_SECONDS = TimeUnit.MINUTES.toSeconds(30);
    /**
     * Filter id shared by the mixin annotations and the filter provider built in getWriter.
     */
    private static final String SENSITIVE_DATA = "sensitive_data";
    public static final String SERVICE_ID_EXTENSION_PARAM = "service_id";
    public static final String STATE_EXTENSION_PARAM = "state";
    // scope of identity tokens created upon successful login from UI
    public static final String IDENTITY_TOKEN_SCOPE = "authentication:login";
    /**
     * Scope given to every token here except identity tokens.
     */
    private static final String DUMMY_SCOPE = "-";

    private final AccessService accessService;
    /**
     * Built once in the constructor; the mixin makes UserWithGroups depend on the SENSITIVE_DATA
     * filter, so such values must be written through getWriter, which supplies the filter provider
     * the plain mapper lacks.
     */
    private final ObjectMapper mapper;

    @Autowired
    public SingleSignOnServiceImpl(AccessService accessService) {
        this.accessService = accessService;
        this.mapper = createMapper();
    }

    @Override
    public String createAccessTokenForUri(String callerServiceId, String serviceUrl, String subject) {
        // Stores return_url and service_id as a JSON extension, read back later by
        // extractExtraOpenidParameters; the token lasts 30 minutes.
        return accessService.createNoPermissionToken(
                ImmutableList.of(DUMMY_SCOPE),
                GenericTokenSpec.create(subject).expiresIn(LOGIN_URL_EXPIRES_IN_SECONDS),
                JsonNodeFactory.instance.objectNode()
                        .put("return_url", serviceUrl)
                        .put(SERVICE_ID_EXTENSION_PARAM, callerServiceId).toString()
        ).getTokenValue();
    }

    @Override
    public Optional<JwtAccessToken> extractAndVerifyToken(String redirectUrlToken) {
        if (StringUtils.isBlank(redirectUrlToken)) {
            return Optional.empty();
        }

        // Unlike verifyToken, a failed verification here is logged and returns empty instead of
        // throwing, and no service id is checked.
        String decrypted = CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), redirectUrlToken);
        TokenVerifyResult verify = accessService.getAccessClient().token().verify(decrypted);
        if (verify.isSuccessful()) {
            return Optional.of(verify.getAccessToken());
        } else {
            log.warn("Couldn't verify token. Reason {}", verify.getReason());
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> extractRedirectUrlFromToken(JwtAccessToken jwtAccessToken) {
        // The decoded bytes become a String in the platform default charset.
        return extractFromToken("return_url", jwtAccessToken)
                // the return url is base64 encoded
                .map(Base64Utils::decodeFromString)
                .map(String::new);
    }

    @Override
    public Optional<String> extractServiceIdFromToken(JwtAccessToken jwtAccessToken) {
        return extractFromToken(SERVICE_ID_EXTENSION_PARAM, jwtAccessToken);
    }

    @Override
    public Map<String, String> extractExtraOpenidParameters(JwtAccessToken jwtAccessToken) {
        try {
            // Textual values are unwrapped and any other node is kept as JSON text, e.g.
            // {"state":"s","usr":{"name":"a"}} gives state → s and usr → {"name":"a"}; a JSON null
            // becomes the text null, so toMap never meets a null value.
            return iteratorToStream(mapper.readTree(jwtAccessToken.getExtension()).fields())
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> entry.getValue().isTextual() ? entry.getValue().textValue() : entry.getValue().toString()
                    ));
        } catch (IOException e) {
            log.debug("Unknown token extension format.", e);
            // The cause is logged only at debug level and not chained to the thrown exception.
            throw new IllegalArgumentException("Unknown token extension format.");
        }
    }

    private Stream<Map.Entry<String, JsonNode>> iteratorToStream(Iterator<Map.Entry<String, JsonNode>> iterator)
            throws IOException {
        // Wraps the field iterator in a sequential stream; the iterator is consumed once.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 16), false);
    }

    private Optional<String> extractFromToken(String key, JwtAccessToken jwtAccessToken) {
        // Parses the whole extension on each call; a missing key gives empty and a malformed
        // extension throws IllegalArgumentException.
        return Optional.ofNullable(extractExtraOpenidParameters(jwtAccessToken).get(key));
    }

    @Override
    public CreatedTokenInfo verifyTokenAndAppendStateParamToToken(String clientId, String state, String redirectUriAccessToken) {
        // Throws unless the token verifies and its service_id equals clientId.
        TokenVerifyResult verificationResult = verifyToken(redirectUriAccessToken, clientId);
        Map<String, String> extraParams = extractExtraOpenidParameters(verificationResult.getAccessToken());

        // Reissues a token for the same subject that keeps return_url and binds clientId and
        // state, with no audience; ImmutableMap rejects null values, so state and the stored
        // return_url must be present.
        return createNoPermissionToken(
                verificationResult.getAccessToken().getSubject(),
                ImmutableMap.of(
                        "return_url", extraParams.get("return_url"),
                        SERVICE_ID_EXTENSION_PARAM, clientId,
                        STATE_EXTENSION_PARAM, state),
                null, REDIRECT_URL_EXPIRES_IN_SECONDS, DUMMY_SCOPE);
    }

    @Override
    public CreatedTokenInfo verifyTokenAndCreateIdToken(String encryptedAccessToken) {
        String decryptedAccessToken = CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), encryptedAccessToken);
        // A null clientId skips the service id match, so only the signature and validity are
        // checked.
        TokenVerifyResult verificationResult = verifyToken(decryptedAccessToken, null);

        // Holds zero or one element, depending on whether the token has a service_id.
        List<String> serviceId = extractServiceIdFromToken(verificationResult.getAccessToken())
                .map(ImmutableList::of).orElseGet(ImmutableList::of);
        // Audience is the service id followed by the original audience, e.g. svc-a plus [x] gives
        // [svc-a, x]; a 30-minute UI timeout yields 1800 seconds.
        return createNoPermissionToken(
                accessService.extractSubjectUsername(verificationResult.getAccessToken()),
                extractUsrExtensionToMap(verificationResult),
                ImmutableList.<String>builder().addAll(serviceId)
                        .addAll(verificationResult.getAccessToken().getAudience())
                        .build(),
                // keep the login session alive as long as the UI session
                TimeUnit.MINUTES.toSeconds(ConstantValues.uiSessionTimeoutInMinutes.getLong()),
                IDENTITY_TOKEN_SCOPE);
    }

    private ImmutableMap<String, Object> extractUsrExtensionToMap(TokenVerifyResult verificationResult) {
        // Re-parses the usr JSON text into an object so it is written as a nested object again and
        // passes the sensitive-data filter; without usr, a response with a null name is used.
        return ImmutableMap.of("usr", extractFromToken("usr", verificationResult.getAccessToken())
                .map(this::readUserWithGroups)
                .orElse(new UserWithGroupsResponse(null)));
    }

    private UserWithGroupsResponse readUserWithGroups(String json) {
        try {
            return mapper.readValue(json, UserWithGroupsResponse.class);
        } catch (IOException e) {
            // The parse error is not chained as the cause.
            throw new IllegalStateException("Could not parse user json");
        }
    }

    /**
     * Throws IllegalArgumentException on failure; when clientId is given, a token with no
     * service_id also fails because null never equals it.
     */
    private TokenVerifyResult verifyToken(String decryptedAccessToken, String clientId) {
        TokenVerifyResult verificationResult = accessService.getAccessClient().token().verify(decryptedAccessToken);

        if (!verificationResult.isSuccessful()) {
            throw new IllegalArgumentException("Token is invalid. Reason: " + verificationResult.getReason());
        }

        String serviceId = extractServiceIdFromToken(verificationResult.getAccessToken()).orElse(null);
        if (clientId != null && !clientId.equals(serviceId)) {
            throw new IllegalArgumentException(
                    "Token is intended to " + serviceId + ". Reported client id is " + clientId);
        }

        log.trace("Single sign on token matched. Client id: {}", clientId);
        return verificationResult;
    }

    @Override
    public String getRedirectTargetUrlWithToken(String username, UserInfo userInfo, String redirectUrl, Map<String, String> extraOpenidArgs) {
        try {
            // The service id may be absent, in which case createRedirectToken omits it from the
            // extension.
            String token = createRedirectToken(username, userInfo, extraOpenidArgs.get(SERVICE_ID_EXTENSION_PARAM));
            // Any key besides return_url selects the code flow: {return_url} adds token=..., while
            // {return_url, state} adds code=... and state.
            final boolean implicitFlow = extraOpenidArgs.keySet().stream().anyMatch(key -> !"return_url".equals(key));

            if (implicitFlow) {
                // Add the token to the redirect URL
                // The calling service will have to supply it back to the SSO API at this point in order to receive an id_token
                token = CryptoHelper.encryptIfNeeded(ArtifactoryHome.get(), token);
                return new URIBuilder(redirectUrl)
                        .addParameter("code", HttpUtils.encodeQuery(token))
                        .addParameter(STATE_EXTENSION_PARAM, extraOpenidArgs.get(STATE_EXTENSION_PARAM))
                        .build()
                        .toString();
            } else {
                // Add the plain token to the redirect URL
                return new URIBuilder(redirectUrl)
                        .addParameter("token", HttpUtils.encodeQuery(token))
                        .build()
                        .toString();
            }
        } catch (URISyntaxException e) {
            log.error("Couldn't parse target URL: '{}'", redirectUrl);
            throw new IllegalStateException("Error parsing redirect target: " + redirectUrl, e);
        }
    }

    private String createRedirectToken(String username, UserInfo userInfo, String clientId) {
        // The extension always carries usr, and service_id only when a client id is known.
        ImmutableMap.Builder<String, Object> ext = ImmutableMap.<String, Object>builder()
                .put("usr", createUserWithGroupsResponse(username, userInfo));

        Optional.ofNullable(clientId).ifPresent(val -> ext.put(SERVICE_ID_EXTENSION_PARAM, val));

        // Lasts 60 seconds and has no audience.
        return createNoPermissionToken(username, ext.build(), null, EXPIRES_IN_SECONDS, DUMMY_SCOPE).getTokenValue();
    }

    private CreatedTokenInfo createNoPermissionToken(String username, Map<String, Object> ext, List<String> audience, long expiry, String scope) {
        try {
            // A null audience leaves the spec's audience unset.
            UserTokenSpec tokenSpec = UserTokenSpec.create(username).expiresIn(expiry);
            if (audience != null) {
                tokenSpec.audience(audience);
            }
            return accessService.createNoPermissionToken(ImmutableList.of(scope), tokenSpec,
                    getWriter().writeValueAsString(ext));
        } catch (JsonProcessingException e) {
            log.error("Failed to create Access Token due to user model serialization");
            throw new IllegalStateException("Failed to generate token for service.", e);
        }
    }

    private UserWithGroupsResponse createUserWithGroupsResponse(String username, UserInfo userInfo) {
        // The admin flag is stored as the text true or false in custom data, with an empty IP list
        // and enabled status.
        return new UserWithGroupsResponse(username).groups(getUserGroupResponses(userInfo))
                .allowedIps(new ArrayList<>()).addCustomData("artifactory_admin", String.valueOf(userInfo.isAdmin()))
                .status(UserStatus.ENABLED);
    }

    /**
     * Each group keeps its name and realm, with empty custom data.
     */
    private List<GroupResponse> getUserGroupResponses(UserInfo userInfo) {
        List<GroupResponse> userGroups = Lists.newArrayList();
        for (UserGroupInfo g : userInfo.getGroups()) {
            userGroups.add(new GroupResponse().name(g.getGroupName()).customData(new HashMap<>())
                    .realmAttributes(g.getRealm()));
        }
        return userGroups;
    }

    /**
     * Both public lookups need an authenticated Authentication whose principal is a SimpleUser;
     * otherwise IllegalStateException is thrown.
     */
    public UserInfo extractAuthenticatedUserInfo(String username, Authentication authentication) {
        return findSimpleUser(username, authentication).getDescriptor();
    }

    public UserWithGroups findUserWithGroups(String username, Authentication authentication) {
        return getUserWithGroupsResponseFromPrincipal(findSimpleUser(username, authentication).getDescriptor());
    }

    private SimpleUser findSimpleUser(String username, Authentication authentication) {
        // A null or unauthenticated Authentication falls straight through to the exception below.
        if (authentication != null && authentication.isAuthenticated()) {
            Object principal = authentication.getPrincipal();
            if (principal instanceof SimpleUser) {
                return (SimpleUser) principal;
            } else {
                log.debug("Authentication succeeded, but got unexpected user type: '{}'", principal.getClass());
                log.error("Unexpected user details retrieved for user: '{}'", username);
            }
        }

        throw new IllegalStateException("Couldn't get user details");
    }

    private UserWithGroups getUserWithGroupsResponseFromPrincipal(UserInfo userInfo) {
        // Unlike createUserWithGroupsResponse, this copies the email but sets no status or allowed
        // IPs.
        List<GroupResponse> userGroupsMap = userInfo.getGroups().stream().map(g ->
                new GroupResponse().name(g.getGroupName()).customData(new HashMap<>()).realmAttributes(g.getRealm()))
                .collect(Collectors.toList());
        return new UserWithGroupsResponse(
                userInfo.getUsername()).email(userInfo.getEmail())
                .addCustomData("artifactory_admin", String.valueOf(userInfo.isAdmin()))
                .groups(userGroupsMap);
    }

    public String convertUserToJson(UserWithGroups userWithGroups) {
        try {
            // Uses the filtered writer; the mixin makes the plain mapper unusable for
            // UserWithGroups.
            return getWriter().writeValueAsString(userWithGroups);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private ObjectWriter getWriter() {
        // A fresh filter provider per call, so the blacklist reflects the EncryptedTokenManager
        // beans present at that moment.
        return mapper.writer(new SimpleFilterProvider().addFilter(SENSITIVE_DATA,
                SimpleBeanPropertyFilter.serializeAllExcept(getBlackListedFields())));
    }

    @SuppressWarnings("unchecked")
    private String[] getBlackListedFields() {
        // Always blocks private_key and public_key, plus every property key of each
        // EncryptedTokenManager bean; a null bean map leaves just the two.
        return ImmutableList.<String>builder().add("private_key", "public_key")
                .addAll(Optional.ofNullable(ContextHelper.get().beansForType(EncryptedTokenManager.class))
                        .map(beans -> beans
                                .values()
                                .stream()
                                .flatMap(manager -> manager.getPropKeys().stream())
                                .collect(Collectors.toList()))
                        .orElse(Collections.emptyList()))
                .build().toArray(new String[0]);
    }


    /**
     * Applies the filter both to UserWithGroups properties and to the keys of its custom data map,
     * so one blacklist strips matching names at either level.
     */
    @JsonFilter(SENSITIVE_DATA)
    public abstract class UserGroupMixIn {
        @JsonFilter(SENSITIVE_DATA)
        abstract Map<String, String> getCustomData();
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Null properties are omitted, so a response built with a null name writes no name field.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.addMixIn(UserWithGroups.class, UserGroupMixIn.class);
        return mapper;
    }
}
