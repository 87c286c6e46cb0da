/*
 * Serves the Conan user endpoints for one repository. checkCredentials only answers OK.
 * authenticate takes the user name from a Basic authorization header, builds a ConanCacheKey with
 * the raw header and the details source, and asks the token provider for a token. That token is
 * returned as the body; an error model becomes a response with its own status and message.
 */
package org.talleto.addon.conan.rest;

import java.util.Base64;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.conan.auth.ConanCacheKey;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.providermgr.ArtifactoryCacheKey;
import org.talleto.security.providermgr.ArtifactoryTokenProvider;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class ConanUsersHandlerImpl implements ConanUsersHandler {
    private static final Logger log = LoggerFactory.getLogger(ConanUsersHandlerImpl.class);
    /**
     * Fallback user name used whenever the header yields no user.
     */
    private static final String ANONYMOUS = "anonymous";

    private final ArtifactoryTokenProvider tokenProvider;
    private final HttpServletRequest servletRequest;
    private final String repoKey;

    public ConanUsersHandlerImpl(HttpServletRequest servletRequest, ArtifactoryTokenProvider tokenProvider,
                                 String repoKey) {
        this.servletRequest = servletRequest;
        this.tokenProvider = tokenProvider;
        this.repoKey = repoKey;
    }

    @Nonnull
    public Response checkCredentials() {
        // Will fail earlier if not authenticated
        return Response.ok().build();
    }

    @Nonnull
    public Response authenticate() {
        AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource =
                new WebAuthenticationDetailsSource();
        // The same details source object is passed to the cache key, whose provider manager uses
        // it later.
        authenticationDetailsSource.buildDetails(servletRequest);

        // The raw header goes into the cache key unchanged, whatever its scheme.
        String authHeader = servletRequest.getHeader(HttpHeaders.AUTHORIZATION);
        String user = extractUser(authHeader);
        ArtifactoryCacheKey tokenCacheKey = new ConanCacheKey(user, authHeader, repoKey, authenticationDetailsSource);
        OauthModel oauthModel = tokenProvider.getToken(tokenCacheKey);
        String token = tokenFromOAuthModel(oauthModel);
        return Response.ok(token).build();
    }

    /**
     * An AuthenticationModel gives its token; an OauthErrorModel aborts with its own status and
     * message; anything else, including null, aborts with status 500 and an empty body.
     */
    private String tokenFromOAuthModel(OauthModel oauthModel) {
        if (oauthModel instanceof AuthenticationModel) {
            return ((AuthenticationModel)oauthModel).getToken();
        }
        if (oauthModel instanceof OauthErrorModel) {
            throw new WebApplicationException(errorResponse((OauthErrorModel)oauthModel));
        }

        log.debug("Unexpected OauthModel: {}", oauthModel == null ? null : oauthModel.getClass());
        // Fall back to a 500 error with an empty body
        throw new WebApplicationException(500);
    }

    /**
     * The error model's status code and message become the response status and body.
     */
    private Response errorResponse(OauthErrorModel errorModel) {
        int status = errorModel.getStatusCode();
        String message = errorModel.getMessage();
        return Response.status(status).entity(message).build();
    }

    /**
     * Extracts the user from a Basic authorization header, or returns {@link #ANONYMOUS}.
     */
    private String extractUser(String authHeader) {
        // The "Basic " prefix check is case-sensitive, so a header starting "basic " or "Bearer "
        // also yields the anonymous user.
        if (StringUtils.isBlank(authHeader) || !authHeader.startsWith("Basic ")) {
            log.debug("Authorization header is blank or not a Basic auth; using " + ANONYMOUS);
            return ANONYMOUS;
        }
        String encodedCredentials = authHeader.substring("Basic ".length());
        // Base64.getDecoder throws IllegalArgumentException on a malformed payload, and this
        // method does not catch it.
        String decodedCredentials = new String(Base64.getDecoder().decode(encodedCredentials), Charsets.UTF_8);
        // Everything before the first colon is the user name: "alice:pw" gives "alice", and ":pw"
        // gives a blank first part and so ANONYMOUS.
        String[] creds = decodedCredentials.split(":");
        // A payload of only colons, such as "::", splits into an empty array because String.split
        // drops trailing empty strings.
        if (creds.length == 0 || StringUtils.isBlank(creds[0])) {
            log.debug("Credentials are empty; using " + ANONYMOUS);
            return ANONYMOUS;
        }
        return creds[0];
    }
}
