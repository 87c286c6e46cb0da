/*
 * Builds the request interceptor that authenticates the remote provider's HTTP client.
 * createAuthInterceptor first asks getLegacyAuthInterceptorIfNeeded, which parses the
 * remoteRevision parameter. For revisions below 50053, it signs one JWT with a PEM private key
 * found under the artifactoryHomeDir parameter and returns an interceptor that attaches that JWT
 * as a bearer token. Otherwise it falls back to an access-client interceptor that requests tokens
 * described by a TokenRequest whose lifetime comes from tokenTTLSecs. All inputs are read through
 * the owning RemoteBinaryProvider's parameters, so they must be set before its initialization
 * calls this helper.
 */
package org.jalrenor.storage.binstore.client;

import com.google.common.collect.Lists;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.jalrenor.access.client.http.auth.AccessClientPreemptiveAccessAuthInterceptor;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.http.auth.AccessBearerScheme;
import org.jalrenor.access.http.auth.TokenCredentials;
import org.jalrenor.security.file.PemHelper;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManagerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the creation of the HTTP authentication interceptor for the HTTP requests towards the remote Artifactory server.
 * Here we are maintaining compatibility with older Artifactory instances that are not capable of handling standard
 * access tokens and require the older style access tokens for authentication.
 */
class AccessTokenAuthHelper {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenAuthHelper.class);

    /**
     * Owning provider, fixed at construction; it supplies every parameter read here and the
     * callback service.
     */
    private final RemoteBinaryProvider remoteBinaryProvider;

    AccessTokenAuthHelper(@Nonnull RemoteBinaryProvider remoteBinaryProvider) {
        this.remoteBinaryProvider = Objects.requireNonNull(remoteBinaryProvider, "remote binary provider is required");
    }

    /**
     * @return the HTTP authentication interceptor that should match the authentication mode expected by the remote
     * Artifactory server.
     */
    HttpRequestInterceptor createAuthInterceptor() {
        // orElseGet keeps the fallback lazy: the tokenTTLSecs lookup and the TokenRequest are
        // built only when no legacy interceptor was returned.
        return getLegacyAuthInterceptorIfNeeded()
                .orElseGet(() -> {
                    long tokenTTLSecs = remoteBinaryProvider.getLongParam("tokenTTLSecs");
                    // Splitting "r,w,d,m" on commas gives four scope entries; the token is
                    // non-refreshable and expires after tokenTTLSecs seconds.
                    TokenRequest tokenSpec = TokenRequest.scopes(
                            Lists.newArrayList("r,w,d,m".split(","))
                    ).nonRefreshable().expiresIn(tokenTTLSecs).build();

                    // The cast runs when the method reference is created, so a callback service
                    // that is not a BinaryProviderManagerBase fails here with ClassCastException,
                    // while getAccessClient itself is called only when the interceptor runs.
                    return new AccessClientPreemptiveAccessAuthInterceptor(
                            ((BinaryProviderManagerBase) remoteBinaryProvider.getCallbackService())::getAccessClient,
                            tokenSpec
                    );
                });
    }

    private Optional<HttpRequestInterceptor> getLegacyAuthInterceptorIfNeeded() {
        // E.g. a remoteRevision of 50052 yields the legacy interceptor, while 50053 or higher
        // yields empty.
        if (isRemoteVersionBefore(50053)) {
            log.debug(
                    "Remote binary provider at '{}' has version before 5.4.0: {}",
                    getRemoteUrl(), getRemoteVersion()
            );
            return Optional.of(createLegacyAuthInterceptorV5_0());
        }

        return Optional.empty();
    }

    // Below methods ensures compatibility with pre access token artifactory versions
    // This will sign an access token with the local storage server private key.
    // Should only work on 5.0 - 5.3 versions of artifactory
    private HttpRequestInterceptor createLegacyAuthInterceptorV5_0() {
        // The token is signed once, when the interceptor is built, and every request reuses it
        // until its seven-day expiry; key or signing failures surface here as RuntimeException.
        String token = createLegacyAccessTokenV5_0();
        return (httpRequest, httpContext) -> {
            HttpClientContext clientContext = HttpClientContext.adapt(httpContext);
            AuthState authState = clientContext.getTargetAuthState();
            // Credentials are filled in only when the target auth state has no scheme yet, so a
            // scheme already set for the request is left as is.
            if (authState.getAuthScheme() == null) {
                HttpHost targetHost = clientContext.getTargetHost();
                log.debug(
                        "Updating credentials for host {}" +
                                " - using legacy access token compatible with version range [5.0.0 .. 5.4.0)",
                        targetHost
                );
                authState.update(new AccessBearerScheme(), new TokenCredentials(token));
            }
        };
    }

    private String createLegacyAccessTokenV5_0() {
        try {
            // read private key from the Artifactory home dir
            String artHomePath = remoteBinaryProvider.getParam("artifactoryHomeDir");
            // The key path is resolved relative to the artifactoryHomeDir parameter.
            File privateKeyFile = new File(artHomePath, "access/etc/keys/private.key");
            PrivateKey privateKey = PemHelper.readPrivateKey(privateKeyFile);

            // create and sign legacy JWT with a lifetime of 7 days
            JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                    .audience("jf-binary-store@*")
                    .claim("scope", "r w d m")
                    .expirationTime(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7)))
                    .claim("rfr", true)
                    .subject(remoteBinaryProvider.getCallbackService().getAccessServiceId())
                    .jwtID(UUID.randomUUID().toString())
                    .build();

            // RS256 needs an RSA private key; the claims above use the access service id as
            // subject and a random UUID as token id, so each signed token is distinct.
            JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.RS256)
                    .type(JOSEObjectType.JWT)
                    .build();

            SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);
            RSASSASigner signer = new RSASSASigner(privateKey);
            signedJWT.sign(signer);

            // serialize gives the compact dot-separated JWS form that becomes the bearer token
            // value.
            return signedJWT.serialize();
        } catch (Exception e) {
            // Every failure, checked or not, is wrapped, so callers only ever see
            // RuntimeException.
            throw new RuntimeException(
                    "Failed to create and sign legacy access token compatible with version range [5.0.0 .. 5.4.0)", e
            );
        }
    }

    private boolean isRemoteVersionBefore(long legacyRevision) {
        // Long.parseLong throws NumberFormatException if remoteRevision is missing or not a plain
        // integer, and that propagates out of createAuthInterceptor.
        return Long.parseLong(getRemoteRevision()) < legacyRevision;
    }

    private String getRemoteVersion() {
        return remoteBinaryProvider.getParam("remoteVersion");
    }

    private String getRemoteRevision() {
        return remoteBinaryProvider.getParam("remoteRevision");
    }

    private String getRemoteUrl() {
        return remoteBinaryProvider.getParam("remoteUrl");
    }
}
