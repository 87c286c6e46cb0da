/*
 * Acts as an OpenID Connect style gateway for calling services. It hands out endpoint URLs and
 * token-bearing login links, runs the browser login redirect, exchanges an authorization code for
 * an ID token, and serves user info for a bearer token. Token creation and verification are
 * delegated to SingleSignOnService, while auth and userinfo go through the REST addon's
 * AuthDelegationHandler. getInfo, auth and the token endpoint first pass
 * assertAdminOrAccessAdminTokenAuthorization, which accepts an admin session or a verified
 * admin-scoped token whose subject is the caller's service id.
 */
package org.talleto.addon.sso.openid;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.client.utils.URIBuilder;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.rest.RestAddon;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.rest.common.exception.UnauthorizedException;
import org.talleto.rest.resource.security.AuthDelegationHandler;
import org.talleto.rest.resource.security.UserAuthDetails;
import org.talleto.rest.resource.system.OpenidInfoResponse;
import org.talleto.rest.resource.system.TokenExchangeRequest;
import org.talleto.rest.resource.system.TokenExchangeResponse;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.ArtifactoryAdminScopeToken;
import org.talleto.util.HttpUtils;
import org.talleto.webapp.servlet.RequestUtils;
import org.jalrenor.access.client.token.TokenVerifyResponse;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

@Component
@Scope("prototype")
@Path("system/gateway/openid")
public class OpenIdGatewayResource {

    private static final Logger log = LoggerFactory.getLogger(OpenIdGatewayResource.class);

    private static final String OPENID_COMMON_PREFIX = "/api/";
    private static final String OPENID_LOGOUT_SUFFIX = OPENID_COMMON_PREFIX + "system/gateway/openid/logout";
    private static final String OPENID_LOGIN_SUFFIX = OPENID_COMMON_PREFIX + "system/gateway/openid/login";
    private static final String OPENID_TOKEN_SUFFIX = OPENID_COMMON_PREFIX + "system/gateway/openid/token";
    private static final String OPENID_USERINFO_SUFFIX = OPENID_COMMON_PREFIX + "system/gateway/openid/userinfo";
    private static final String RESPONSE_TYPE_PARAM = "response_type";
    private static final String SCOPE_PARAM = "scope";
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String REDIRECT_URI_PARAM = "redirect_uri";
    /**
     * login accepts only scope openid with response_type code, and the token endpoint accepts only
     * grant_type authorization_code; anything else is rejected with IllegalArgumentException.
     */
    private static final String SUPPORTED_SCOPE = "openid";
    private static final String CODE_RESPONSE_TYPE = "code";
    private static final String AUTHORIZATION_CODE_GRANT_TYPE = "authorization_code";
    private static final String STATE_PARAM = "state";

    @Context
    private HttpServletRequest request;

    @Context
    private HttpServletResponse response;

    private final SingleSignOnService singleSignOnService;
    private final AuthorizationService authorizationService;
    private final AccessService accessService;
    private AddonsManager addonsManager;

    @Autowired
    public OpenIdGatewayResource(SingleSignOnService singleSignOnService, AuthorizationService authorizationService,
            AccessService accessService, AddonsManager addonsManager) {
        this.singleSignOnService = singleSignOnService;
        this.authorizationService = authorizationService;
        this.accessService = accessService;
        this.addonsManager = addonsManager;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("info/{service_id}")
    public Response getInfo(@QueryParam("service_url") String serviceUrl, @PathParam("service_id") String callerServiceId) {
        // Function.identity() means the service id from the path is itself the client id that the
        // credentials must match. A non-null result is a ready 401 and is returned as is; null
        // means the caller may proceed.
        Response response = assertAdminOrAccessAdminTokenAuthorization(callerServiceId, Function.identity());
        if (response != null) {
            return response;
        }

        OpenidInfoResponse info = new OpenidInfoResponse();
        info.setEnabled(true);

        // Each call generates a fresh unique subject, so every login link carries its own subject
        // rather than a user's.
        String subject = new SubjectFQN(ServiceId.generateUniqueId("openid-auth"), new String[0]).toString();
        // The created token is placed in the login URL as redirect_uri, and login later passes
        // that value back to verifyTokenAndAppendStateParamToToken.
        String token = singleSignOnService.createAccessTokenForUri(callerServiceId, serviceUrl, subject);

        String servletContextUrl = HttpUtils.getServletContextUrl(request);
        // URIBuilder query-encodes each parameter, giving the context URL plus
        // /api/system/gateway/openid/login?response_type=code&scope=openid&client_id=<service
        // id>&redirect_uri=<token>. A URISyntaxException from build is turned into
        // IllegalStateException by wrapException.
        String login = wrapException(() -> new URIBuilder(servletContextUrl + OPENID_LOGIN_SUFFIX)
                .addParameter(RESPONSE_TYPE_PARAM, CODE_RESPONSE_TYPE)
                .addParameter(SCOPE_PARAM, SUPPORTED_SCOPE)
                .addParameter(CLIENT_ID_PARAM, callerServiceId)
                .addParameter(REDIRECT_URI_PARAM, token)
                .build()).toString();
        info.setLoginUrl(login);
        info.setLogoutUrl(servletContextUrl + OPENID_LOGOUT_SUFFIX);
        info.setTokenUrl(servletContextUrl + OPENID_TOKEN_SUFFIX);
        info.setUserinfoUrl(servletContextUrl + OPENID_USERINFO_SUFFIX);

        // The info object is serialized to a JSON string here rather than being left to the JAX-RS
        // provider.
        return Response.ok(JsonUtils.getInstance().valueToString(info)).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("auth/{service_id}")
    public Response auth(@PathParam("service_id") String callerServiceId, UserAuthDetails userAuthDetails) {
        Response response = assertAdminOrAccessAdminTokenAuthorization(callerServiceId, Function.identity());
        if (response != null) {
            return response;
        }

        // The REST addon chooses which delegation handler runs, based on the current request.
        RestAddon restAddon = addonsManager.addonByType(RestAddon.class);
        AuthDelegationHandler authDelegationHandler = restAddon.getAuthDelegationHandler(request);
        try {
            return authDelegationHandler.handleRequest(singleSignOnService, userAuthDetails);
        } catch (Exception e) {
            // The exception is logged at debug with an empty message and then rethrown unchanged,
            // so exception mapping still decides the status.
            log.debug("", e);
            throw e;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("userinfo")
    public Response getUserInfo() {
        // There is no admin check here; a bearer value is the only requirement, and the handler
        // checks it together with the access service.
        Optional<String> bearerValue = RequestUtils.getBearerAuthenticationValue(request);
        if (bearerValue.isPresent()) {
            RestAddon restAddon = addonsManager.addonByType(RestAddon.class);
            AuthDelegationHandler authDelegationHandler = restAddon.getAuthDelegationHandler(request);
            return authDelegationHandler.handleToken(singleSignOnService, bearerValue.get(), accessService);
        }
        // Missing bearer auth ends in IllegalArgumentException rather than in a 401 response.
        throw new IllegalArgumentException("Bearer authentication must be present to retrieve user info");
    }

    @GET
    @Path("login")
    public Response login(@QueryParam(RESPONSE_TYPE_PARAM) String responseType,
            @QueryParam(SCOPE_PARAM) String scope,
            @QueryParam(CLIENT_ID_PARAM) String serviceId,
            @QueryParam(REDIRECT_URI_PARAM) String redirectUri,
            @QueryParam(STATE_PARAM) String state
    ) {
        // Scope and response type are checked before any token work, so a malformed request never
        // reaches the single sign-on service.
        assertCodeRequest(scope, responseType);

        // serviceId and state are URL-decoded again before use, and a missing state becomes an
        // empty string. redirectUri, which holds the token from getInfo, is passed on without
        // decoding.
        CreatedTokenInfo saasJwtToken = singleSignOnService.verifyTokenAndAppendStateParamToToken(
                HttpUtils.decodeUrlWithURLDecoder(serviceId),
                Optional.ofNullable(state).map(HttpUtils::decodeUrlWithURLDecoder).orElse(""),
                redirectUri);
        // temporaryRedirect answers 307 to the web app login route, with the resulting token value
        // encoded into redirectTo.
        return Response.temporaryRedirect(calcURI(saasJwtToken.getTokenValue())).build();
    }

    @POST
    @Path("token")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response tokenExchangeFormUrlEncoded(
            @FormParam("grant_type") String grantType,
            @FormParam(REDIRECT_URI_PARAM) String redirectUri,
            @FormParam("code") String code) {
        // Here the client id comes from the code itself: the code is verified as a token and the
        // service id is extracted from it. If either step yields nothing, an UnauthorizedException
        // is thrown. Because the converter runs right after the admin check, an unusable code
        // fails this way even when no credentials were sent.
        Response response = assertAdminOrAccessAdminTokenAuthorization(code, token -> singleSignOnService.extractAndVerifyToken(token)
                .flatMap(singleSignOnService::extractServiceIdFromToken)
                .orElseThrow(() -> new UnauthorizedException("Token is invalid or redirect uri must contain service id")));
        if (response != null) {
            return response;
        }
        return tokenExchange(TokenExchangeRequest.builder()
                .grantType(grantType)
                .redirectUri(redirectUri)
                .code(code)
                .build());
    }

    /**
     * Returns null when the caller may proceed and a bare 401 when no credentials were offered;
     * otherwise it throws UnauthorizedException through throwUnauthorizedException. The order
     * matters: an admin session wins outright, then a bearer token is tried, then Basic
     * credentials, and only then is a plain authenticated user rejected.
     */
    private <T> Response assertAdminOrAccessAdminTokenAuthorization(T clientIdToConvert, Function<T, String> converter) {
        if (authorizationService.isAdmin()) {
            return null;
        }
        Optional<String> bearerValue = RequestUtils.getBearerAuthenticationValue(request);
        String clientId = converter.apply(clientIdToConvert);
        if (bearerValue.isPresent()) {
            // Once a bearer value is present its outcome is final, since assertToken throws on
            // failure and Basic credentials are never tried.
            return assertToken(clientId, bearerValue.get());
        }
        // Basic credentials are Base64-decoded, turned into a String with the platform default
        // charset, and split at the first colon only, so svc-1:ab:cd gives user svc-1 and password
        // ab:cd. The user must equal the client id, and the password is then verified as a token.
        // A value without a colon, or with another user, is ignored.
        Optional<String> basicValue = RequestUtils.getBasicAuthorization(request)
                .map(Base64Utils::decodeFromString)
                .map(String::new)
                .map(value -> value.split(":", 2))
                .filter(userAndPass -> userAndPass.length == 2)
                .filter(userAndPass -> userAndPass[0].equals(clientId))
                .map(userAndPass -> userAndPass[1]);
        if (basicValue.isPresent()) {
            return assertToken(clientId, basicValue.get());
        }
        // An authenticated non-admin without a usable token gets an exception, while an anonymous
        // caller gets the plain 401 below.
        if (authorizationService.isAuthenticated()) {
            return throwUnauthorizedException("Only admin or admin token are allowed");
        }
        return Response.status(401).build();
    }

    private Response assertToken(String clientId, String token) {
        // The token is verified by the access server, and it is parsed only after that
        // verification succeeds.
        TokenVerifyResponse verifyResponse = accessService.getAccessClient().token().verifyOnServer(token, null);
        if (verifyResponse.isSuccessful()) {
            JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(verifyResponse.getAccessToken());
            // At least one scope must pass the admin-scope token check or equal the literal admin.
            if (accessToken.getScope().stream().noneMatch(scp -> ArtifactoryAdminScopeToken.accepts(scp) || "admin".equals(scp))) {
                return throwUnauthorizedException("Token must be service admin");
            }
            // The subject must equal the client id exactly, so an admin token issued for another
            // service is refused.
            if (!clientId.equals(accessToken.getSubject())) {
                return throwUnauthorizedException("Token must be for requested service id");
            }
        } else {
            return throwUnauthorizedException("Token failed verification, reason: " + verifyResponse.getReason());
        }
        return null;
    }

    /**
     * Declared to return Response so that callers can write return
     * throwUnauthorizedException(...). It never actually returns: it always logs the full message
     * at error level and then throws.
     */
    private Response throwUnauthorizedException(String reason) {
        String message = "Artifactory admin or Access service admin token is accepted. " + reason;
        log.error(message);
        throw new UnauthorizedException(message);
    }
    
    private Response tokenExchange(TokenExchangeRequest tokenExchangeRequest) {
        // The grant type is checked first, and only then is the code verified and an ID token
        // created from it.
        assertTokenExchangeRequest(tokenExchangeRequest.getGrantType());

        CreatedTokenInfo accessToken = singleSignOnService.verifyTokenAndCreateIdToken(tokenExchangeRequest.getCode());
        // The response echoes the submitted code as the access token, uses the newly created token
        // as the ID token, and copies its expiry.
        return Response.ok().entity(
                TokenExchangeResponse.builder()
                        .idToken(accessToken.getTokenValue())
                        .accessToken(tokenExchangeRequest.getCode())
                        .expiresIn(accessToken.getExpiresIn())
                        .tokenType("Bearer")
                        .build()
        ).build();
    }

    @GET
    @Path("logout")
    public Response logout() {
        // Logout only redirects the browser with a 307 to the web app's logout route; this method
        // itself touches no token or session.
        return Response.temporaryRedirect(wrapException(() -> new URI(HttpUtils.getServletContextUrl(request) + "/webapp/#/logout"))).build();
    }

    private URI calcURI(String redirectUri) {
        // The token value is URL-encoded so it stays a single redirectTo parameter inside the web
        // app's fragment route.
        return wrapException(() -> new URI(HttpUtils.getServletContextUrl(request) + "/webapp/#/login?redirectTo=" + HttpUtils.encodeUrlWithURLEncoder(redirectUri)));
    }

    /**
     * Lets URI-building lambdas throw checked exceptions. Runtime exceptions pass through
     * unchanged, while checked ones are logged, with the stack trace only at debug, and rethrown
     * as IllegalStateException carrying just the message.
     */
    private URI wrapException(Callable<URI> supplier) {
        try {
            return supplier.call();
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                log.error("OpenId couldn't be processed: {}", e.getMessage());
                log.debug("OpenId couldn't be processed", e);
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    private void assertTokenExchangeRequest(String grantType) {
        if (!AUTHORIZATION_CODE_GRANT_TYPE.equals(grantType)) {
            log.trace("Grant type is not supported {}", grantType);
            throw new IllegalArgumentException("Grant type " + grantType + " is not supported. Use: " + AUTHORIZATION_CODE_GRANT_TYPE);
        }
    }

    /**
     * Scope is checked before response type, so a request that is wrong in both reports only the
     * scope.
     */
    private void assertCodeRequest(String scope, String responseType) {
        if (!SUPPORTED_SCOPE.equals(scope)) {
            log.trace("Scope is not supported {}", scope);
            throw new IllegalArgumentException("Scope " + scope + " is not supported. Use: " + SUPPORTED_SCOPE);
        }

        if (!CODE_RESPONSE_TYPE.equals(responseType)) {
            log.trace("Response type is not supported {}", responseType);
            throw new IllegalArgumentException("Response type " + responseType + " is not supported. Use: " + CODE_RESPONSE_TYPE);
        }
    }

}
