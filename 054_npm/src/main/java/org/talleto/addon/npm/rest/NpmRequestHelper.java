/*
 * Answers the npm client's whoami, login, logout, audit, auth and reindex requests for the REST
 * resource. The whoami, login and logout methods first try an OAuth npm login handler taken from
 * the application context. They return its response only on the expected success status (200, or
 * 201 for login); on any other status they fall back to local Spring Security authentication and
 * access tokens. The auth and scope-auth methods read the current Authentication and render
 * npmrc-style text with base64-encoded credentials. Audit and reindex check the target repository
 * first, then hand off to the audit handler or the npm addon.
 */
package org.talleto.addon.npm.rest;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.npm.NpmAddon;
import org.talleto.addon.npm.NpmAuditResult;
import org.talleto.addon.npm.repo.audit.NpmAuditHandler;
import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.ErrorResponse;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.Base64;
import org.jalrenor.repomd.npm.model.NpmLoginAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

@Component
public class NpmRequestHelper {

    private static final Logger log = LoggerFactory.getLogger(NpmRequestHelper.class);
    /**
     * Every local login response carries this id, whether it succeeds or fails.
     */
    public static final String DEFAULT_ID = "org.couchdb.user:undefined";

    private InternalRepositoryService repositoryService;
    private InternalSecurityService securityService;
    private UserGroupStoreService userGroupStoreService;
    private AddonsManager addonsManager;
    private AccessService accessService;

    @Autowired
    public NpmRequestHelper(InternalRepositoryService repositoryService, InternalSecurityService securityService,
            UserGroupStoreService userGroupStoreService, AddonsManager addonsManager, AccessService accessService) {
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.userGroupStoreService = userGroupStoreService;
        this.addonsManager = addonsManager;
        this.accessService = accessService;
    }

    /**
     * The OAuth handler gets a GET on "/-/whoami" with no login model, and any status other than
     * 200 falls through to the local check. Locally the answer is {"username": name} taken from
     * the current authentication's principal, or a 400 ErrorResponse when nobody is authenticated.
     * The principal is cast to UserDetails, so the local path assumes it is one.
     */
    Response whoAmI(HttpServletRequest request) {
        OAuthHandler oauth = ContextHelper.get().beanForType(OAuthHandler.class);
        Optional<String> handler = oauth.getNpmLoginHandler();
        if (handler.isPresent()) {
            Response response = (Response) oauth.handleLogin("GET", handler.get(), "/-/whoami", request, null);
            int loginResponseStatus = response.getStatus();
            if (loginResponseStatus == OK.getStatusCode()) {
                log.debug("Npm whoAmI with OAuth succeeded");
                return response;
            } else {
                log.debug("Npm whoAmI with OAuth failed, fallback to default authentication");
            }
        }

        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            String username = ((UserDetails) authentication.getPrincipal()).getUsername();

            Map<String, String> json = new HashMap<>();
            json.put("username", username);

            log.debug("Npm whoAmI locally succeeded");
            return Response.ok().type(APPLICATION_JSON_TYPE).entity(json).build();
        } else {
            log.error("Npm whoAmI locally failed. User is not authenticated.");
            ErrorResponse errorResponse = new ErrorResponse(BAD_REQUEST.getStatusCode(),
                    "User is not authenticated");
            return generateBadRequestResponse(errorResponse);
        }
    }

    /**
     * The name and password check runs before the OAuth attempt, so the handler never receives a
     * model with an empty field. userId is used only to build the OAuth path "/-/user/<userId>",
     * and only a 201 from OAuth is returned as is. On the local path both the credential check and
     * token creation must succeed to get a 201 with ok=true and a token. Any failure gives a 401
     * with ok=false and no token.
     */
    Response login(String userId, SsoLoginModel ssoLoginModel, HttpServletRequest request) {
        if (isMalformedLoginJson(ssoLoginModel)) {
            log.error("Npm login authenticating failed. User or Password fields are missing.");
            ErrorResponse errorResponse = new ErrorResponse(BAD_REQUEST.getStatusCode(),
                    "User or Password fields are missing.");
            return generateBadRequestResponse(errorResponse);
        }

        OAuthHandler oauth = ContextHelper.get().beanForType(OAuthHandler.class);
        Optional<String> handler = oauth.getNpmLoginHandler();
        if (handler.isPresent()) {
            String path = "/-/user/" + userId;
            Response loginResponse = (Response) oauth.handleLogin("PUT", handler.get(), path, request, ssoLoginModel);
            if (loginResponse.getStatus() == CREATED.getStatusCode()) {
                log.debug("Npm login authenticating with OAuth succeeded");
                return loginResponse;
            } else {
                log.debug("Npm login authenticating with OAuth failed, fallback to default authentication");
            }
        }

        log.debug("Processing authentication - Npm login for user: '{}'", ssoLoginModel.getName());
        NpmLoginAuthentication npmLoginAuthentication = new NpmLoginAuthentication();
        npmLoginAuthentication.setId(DEFAULT_ID);

        // The && short-circuits, so a token is created only after the credentials pass and the
        // resulting authentication is in the security context.
        if (canAuthenticateLocally(ssoLoginModel) &&
                canGenerateAccessTokenAndPopulateResponse(ssoLoginModel.getName(), npmLoginAuthentication)) {
            log.trace("Npm login succeeded for user: '{}'", ssoLoginModel.getName());
            return generateNpmLoginResponse(CREATED, npmLoginAuthentication);
        }
        npmLoginAuthentication.setOk(false);
        return generateNpmLoginResponse(UNAUTHORIZED, npmLoginAuthentication);
    }

    /**
     * Returns a plain-text 404 when the key is not an existing npm virtual repository. Otherwise
     * the audit handler's status is passed through unchanged. On success the entity is its report,
     * and on failure it is a formatted message with that status and cause. isQuick goes to the
     * handler unchanged.
     */
    Response audits(String repoKey, String auditRequestData, boolean isQuick) {
        boolean validRepo = validateNpmVirtualRepo(repoKey);
        if (!validRepo) {
            String err = String.format("Repo %s does not support npm audit", repoKey);
            log.error(err);
            return Response.status(NOT_FOUND).entity(err).build();
        }

        NpmAuditHandler auditHandler = ContextHelper.get().beanForType(NpmAuditHandler.class);
        NpmAuditResult auditResult = auditHandler.handle(repoKey, auditRequestData, isQuick);

        if (!auditResult.isSuccessful()) {
            String err = String.format("Failed to fetch audit report for repo %s. status: %d cause: %s", repoKey, auditResult.getStatus(), auditResult.getError());
            log.error(err);
            return Response.status(auditResult.getStatus()).entity(err).build();
        }

        return Response.status(auditResult.getStatus()).entity(auditResult.getReport()).build();
    }

    /**
     * The OAuth handler gets a DELETE on "/-/user/token/<token>", and only a 200 is returned from
     * it. Otherwise the token is revoked locally through the access service. Any exception from
     * the revoke gives a 400 with ok=false, and success gives a 200 with ok=true. Neither local
     * response sets an id or token.
     */
    Response logout(String token, HttpServletRequest request) {
        OAuthHandler oauth = ContextHelper.get().beanForType(OAuthHandler.class);
        Optional<String> handler = oauth.getNpmLoginHandler();
        if (handler.isPresent()) {
            String path = "/-/user/token/" + token;
            Response response = (Response) oauth.handleLogin("DELETE", handler.get(), path, request, null);
            int loginResponseStatus = response.getStatus();
            if (loginResponseStatus == OK.getStatusCode()) {
                log.debug("Npm logout with OAuth succeeded");
                return response;
            } else {
                log.debug("Npm logout with OAuth failed, fallback to default authentication");
            }
        }

        NpmLoginAuthentication npmLoginAuthentication = new NpmLoginAuthentication();

        try {
            accessService.revokeToken(token);
        } catch (Exception e) {
            log.warn("Npm logout locally failed: error on token revoke. {}", e.getMessage());
            log.debug("Npm logout locally failed: error on token revoke.", e);
            npmLoginAuthentication.setOk(false);
            return generateNpmLoginResponse(BAD_REQUEST, npmLoginAuthentication);
        }

        npmLoginAuthentication.setOk(true);

        log.trace("Npm logout locally succeeded");
        return generateNpmLoginResponse(OK, npmLoginAuthentication);
    }

    /**
     * Asks the access service for a token for the user with no expiry, not refreshable, and the
     * single scope "member-of-groups:*". On any exception it returns false and leaves the response
     * object untouched, so login then marks it not ok. On success it fills in ok=true and the
     * token value that the npm client will store.
     */
    private boolean canGenerateAccessTokenAndPopulateResponse(String username, NpmLoginAuthentication npmLoginAuthentication) {
        CreatedTokenInfo createdTokenInfo;
        try {
            UserTokenSpec tokenSpec = UserTokenSpec.create(username)
                    .noExpiry()
                    .refreshable(false)
                    .scope(Lists.newArrayList("member-of-groups:*"));
            createdTokenInfo = accessService.createToken(tokenSpec, true);
        } catch (Exception e) {
            log.warn("Npm login local token creation failed. {}", e.getMessage());
            log.debug("Npm login local token creation failed for user: '{}'", username, e);
            return false;
        }

        npmLoginAuthentication.setOk(true);
        npmLoginAuthentication.setToken(createdTokenInfo.getTokenValue());
        return true;
    }

    /**
     * Authenticates the name and password through the AuthenticationManager bean. On success it
     * stores the result in the current thread's security context and returns true. A
     * BadCredentialsException is logged as a warning and any other exception as an error; both
     * return false rather than propagate, so login answers 401 in either case.
     */
    private boolean canAuthenticateLocally(SsoLoginModel ssoLoginModel) {
        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken
                (ssoLoginModel.getName(), ssoLoginModel.getPassword());
        ArtifactoryContext artifactoryContext = ContextHelper.get();
        AuthenticationManager authenticationManager = artifactoryContext.beanForType(AuthenticationManager.class);

        try {
            Authentication authentication = authenticationManager.authenticate(authenticationToken);
            SecurityContextHolder.getContext().setAuthentication(authentication);
            return true;
        } catch (BadCredentialsException e) {
            log.warn("Npm login authentication locally failed. {}", e.getMessage());
            log.debug("Npm login authentication locally failed for user: '{}'", ssoLoginModel.getName(), e);
        } catch (Exception e) {
            log.error("Npm login authentication locally failed. {}", e.getMessage());
            log.debug("Npm login authentication locally failed for user: '{}'", ssoLoginModel.getName(), e);
        }

        return false;
    }

    /**
     * Local login and logout share this builder, so their body is always the
     * NpmLoginAuthentication as JSON with the given status.
     */
    private Response generateNpmLoginResponse(Response.Status status,
                                              NpmLoginAuthentication npmLoginAuthentication) {
        return Response.status(status).type(APPLICATION_JSON_TYPE)
                .entity(npmLoginAuthentication)
                .build();
    }

    private Response generateBadRequestResponse(ErrorResponse errorResponse) {
        return Response.status(BAD_REQUEST)
                .type(APPLICATION_JSON_TYPE)
                .entity(errorResponse)
                .build();
    }

    /**
     * StringUtils.isEmpty is true for null and "", so a missing field and an empty one are both
     * rejected. A whitespace-only value such as " " passes. The model itself must not be null.
     */
    private boolean isMalformedLoginJson(SsoLoginModel npmLogin) {
        return StringUtils.isEmpty(npmLogin.getName()) ||
                StringUtils.isEmpty(npmLogin.getPassword());
    }

    /**
     * Only an authenticated caller gets credentials back; anyone else gets a BadRequestException.
     */
    public Response auth() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            return createAuthenticationResponse(authentication);
        } else {
            throw new BadRequestException("You must be authenticated.");
        }
    }

    /**
     * Blank credentials (null, empty or whitespace) go straight to the exception. For an
     * access-token authentication, the username is the token's subject, the email comes from a
     * transient user built for that name, and the raw credential goes into _auth. Otherwise the
     * principal's username is looked up. A non-API-key password is passed through
     * createEncryptedPasswordIfNeeded before encoding, and an unknown user ends in the exception
     * naming the principal.
     */
    Response createAuthenticationResponse(Authentication authentication) {
        String authUsername = ((UserDetails) authentication.getPrincipal()).getUsername();
        // Assumes the credentials object is a String; any other type fails the cast.
        String password = (String) authentication.getCredentials();
        if (StringUtils.isNotBlank(password)) {
            if (authentication instanceof AccessTokenAuthentication) {
                String username = accessService.extractSubjectUsername(
                        ((AccessTokenAuthentication) authentication).getAccessToken());
                MutableUserInfo transientUser = new UserInfoBuilder(username).transientUser().build();
                String auth = createAuth(password, username, transientUser.getEmail());
                return Response.ok(auth).build();
            }
            UserInfo user = userGroupStoreService.findUser(authUsername);
            if (user != null) {
                if (!CryptoHelper.isApiKey(password)) {
                    password = securityService.createEncryptedPasswordIfNeeded(user, password);
                }
                String auth = createAuth(password, authUsername, user.getEmail());
                return Response.ok(auth).build();
            }
        }
        throw new BadRequestException(String.format("User: '%s' couldn't be found", authentication.getPrincipal()));
    }

    /**
     * Example: username "alice", password "pw" and a blank email give "_auth = YWxpY2U6cHc=\n"
     * followed by "always-auth = true\n". The base64 value encodes "alice:pw". An email line is
     * added only when the email is not blank.
     */
    String createAuth(String password, String username, String email) {
        String credentialsString = username + ":" + password;
        String auth = "_auth = " + new String(Base64.encode(credentialsString)) + "\n";
        auth += "always-auth = true\n";
        if (StringUtils.isNotBlank(email)) {
            auth += "email = " + email + "\n";
        }
        return auth;
    }

    /**
     * Same authentication check as auth(). The servlet context URL of this request becomes the
     * base of the registry URL written into the result.
     */
    public Response scopeAuth(String repoKey, String scope, HttpServletRequest request) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            return createScopeAuthenticationResponse(repoKey, scope, HttpUtils.getServletContextUrl(request),
                    authentication);
        } else {
            throw new BadRequestException("You must be authenticated.");
        }
    }

    /**
     * Has the same branches as createAuthenticationResponse, including the access-token subject
     * lookup and optional password encryption. It renders scoped registry settings instead, and
     * any unmatched case ends in the "Not supported user type." error.
     */
    Response createScopeAuthenticationResponse(String repoKey, String scope, String contextUrl,
            Authentication authentication) {
        String authUsername = ((UserDetails) authentication.getPrincipal()).getUsername();
        String password = (String) authentication.getCredentials();
        if (StringUtils.isNotBlank(password)) {
            if (authentication instanceof AccessTokenAuthentication) {
                String username = accessService.extractSubjectUsername(
                        ((AccessTokenAuthentication) authentication).getAccessToken());
                MutableUserInfo transientUser = new UserInfoBuilder(username).transientUser().build();
                String auth = createScopeAuth(repoKey, scope, contextUrl, password, username, transientUser.getEmail());
                return Response.ok(auth).build();
            }
            UserInfo user = userGroupStoreService.findUser(authUsername);
            if (user != null) {
                if (!CryptoHelper.isApiKey(password)) {
                    password = securityService.createEncryptedPasswordIfNeeded(user, password);
                }
                String auth = createScopeAuth(repoKey, scope, contextUrl, password, authUsername, user.getEmail());
                return Response.ok(auth).build();
            }
        }
        throw new BadRequestException("Not supported user type.");
    }


    /**
     * The registry URL is the context URL with a trailing slash plus "api/npm/<repoKey>/". The
     * result has a "@<scope>:registry=<url>" line, then lines keyed by "//<url without scheme>:"
     * for _password, username, email and always-auth=true. Unlike createAuth, only the password is
     * base64-encoded, and the username is written in plain text.
     */
    String createScopeAuth(String repoKey, String scope, String contextUrl, String password, String username,
            String email) {
        String url = new StringBuilder().append(PathUtils.addTrailingSlash(contextUrl)).append("api/")
                .append("npm").append("/").append(repoKey).append("/").toString();

        String urlWithoutHttp = url.replaceFirst("http://|https://", "");
        StringBuilder auth = new StringBuilder();
        auth.append("@").append(scope).append(":registry=").append(url).append("\n");

        auth.append("//").append(urlWithoutHttp).append(":").append("_password=")
                .append(new String(Base64.encode(password))).append("\n");

        auth.append("//").append(urlWithoutHttp).append(":").append("username=").append(username)
                .append("\n");

        if (StringUtils.isNotBlank(email)) {
            auth.append("//").append(urlWithoutHttp).append(":").append("email=").append(email)
                    .append("\n");
        } else {
            // When the user has no email, a placeholder line is written for the user to edit.
            auth.append("//").append(urlWithoutHttp).append(":email=ENTER_YOUR_EMAIL_HERE").append("\n");
        }

        auth.append("//").append(urlWithoutHttp).append(":").append("always-auth=true\n");

        return auth.toString();
    }

    /**
     * Checks the repository with noRemote=true, so a missing, blacked-out, non-npm, cache or
     * remote repository throws before anything is scheduled. reindexAsync only schedules the work,
     * so the 202 comes back before the index is recalculated.
     */
    public Response reindex(String requestRepoPath) {
        RepoPath repoPath = RepoPathFactory.create(requestRepoPath);
        verifyValidRepository(repoPath.getRepoKey(), true);

        NpmAddon npmAddon = addonsManager.addonByType(NpmAddon.class);
        npmAddon.reindexAsync(repoPath);

        String message = "Recalculating index for npm repository " + requestRepoPath
                + " scheduled to run";
        log.info(message);
        return Response.status(Response.Status.ACCEPTED).entity(message).build();
    }

    /**
     * Checks existence first, then that the descriptor is virtual, then that its type is npm. It
     * logs and returns false at the first failed check instead of throwing, so audits can build
     * its own 404.
     */
    private boolean validateNpmVirtualRepo(String repoKey) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo != null) {
            RepoDescriptor descriptor = repo.getDescriptor();
            if (!(descriptor instanceof VirtualRepoDescriptor)) {
                log.error("Only Virtual repositories support npm audit. {} is not virtual", repoKey);
                return false;
            }
            if (!descriptor.getType().equals(RepoType.Npm)) {
                log.error("Repository '{}' doesn't handle npm requests.", repoKey);
                return false;
            }
        } else {
            log.error("Unable to find repository '{}'.", repoKey);
            return false;
        }
        return true;
    }

    /**
     * Throws instead of returning a result. A missing key gives NotFoundException. A blacked-out
     * real repository, a non-npm type, and, when noRemote is set, a cache or remote repository
     * give BadRequestException. The blackout check applies only to RealRepoDescriptor and runs
     * before the type check.
     */
    private void verifyValidRepository(String repoKey, boolean noRemote) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo != null) {
            RepoDescriptor descriptor = repo.getDescriptor();
            if (descriptor instanceof RealRepoDescriptor) {
                RealRepoDescriptor realRepo = (RealRepoDescriptor) descriptor;
                if (realRepo.isBlackedOut()) {
                    throw new BadRequestException("Repository '" + repoKey + "' is blacked out.");
                }
            }
            if (!descriptor.getType().equals(RepoType.Npm)) {
                throw new BadRequestException("Repository '" + repoKey + "' doesn't handle npm requests.");
            }
            if (noRemote && (repo.isCache() || descriptor instanceof RemoteRepoDescriptor)) {
                throw new BadRequestException("This operation can only be performed on local or virtual repositories.");
            }
        } else {
            throw new NotFoundException("Unable to find repository '" + repoKey + "'.");
        }
    }
}
