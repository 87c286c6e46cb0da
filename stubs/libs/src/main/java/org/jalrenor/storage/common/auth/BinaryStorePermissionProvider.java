// Stand-in for the maker's binary-store library: the access tokens a remote binary provider calls a binary-store
// server with, made by this service's Access client for the server's challenge and kept for reuse a while.
package org.jalrenor.storage.common.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.auth.Credentials;
import org.jalrenor.access.client.AccessAdminClient;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.http.auth.AccessHttpClientPermissionProvider;

/**
 * A token is for the challenge's service (its audience) and scopes, with this service's id as subject. Before any
 * challenge was seen it is for any service of the given type, with every binary-store permission. A token lives
 * twice as long as it is kept, so a kept token is never out of date.
 */
public class BinaryStorePermissionProvider implements AccessHttpClientPermissionProvider {

    private static final String ALL_SCOPES = "r,w,d,m";

    private final String serviceType;
    private final String accessServiceId;
    private final AccessClient accessClient;
    private final AccessAdminClient accessAdminClient;
    private final int tokenExpirySecs;
    private final Cache<String, String> tokens;

    public BinaryStorePermissionProvider(String serviceType, String accessServiceId, AccessClient accessClient,
            AccessAdminClient accessAdminClient, int tokenCacheExpiryTimeSec) {
        this.serviceType = serviceType;
        this.accessServiceId = accessServiceId;
        this.accessClient = accessClient;
        this.accessAdminClient = accessAdminClient;
        this.tokenExpirySecs = 2 * tokenCacheExpiryTimeSec;
        this.tokens = CacheBuilder.newBuilder().expireAfterWrite(tokenCacheExpiryTimeSec, TimeUnit.SECONDS).build();
    }

    @Override
    public String getToken(Map<String, String> challengeParams, Credentials credentials, String uri,
            HttpRequest request) {
        String audience = challengeParams != null && challengeParams.get("service") != null
                ? challengeParams.get("service") : serviceType + "@*";
        String scope = challengeParams != null && challengeParams.get("scope") != null
                ? challengeParams.get("scope") : ALL_SCOPES;
        try {
            return tokens.get(audience + " " + scope, () -> accessClient.createToken(accessServiceId,
                    Arrays.asList(scope.split(",")), Collections.singletonList(audience), tokenExpirySecs, false)
                    .getTokenValue());
        } catch (ExecutionException e) {
            throw new IllegalStateException("Failed to get an access token for " + audience + ": "
                    + e.getCause().getMessage(), e.getCause());
        }
    }
}
