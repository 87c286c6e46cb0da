// Stand-in for the server core: the service id of this server (made of the setting clusterId, the same on the nodes of
// a cluster, by default its server id), the access tokens it issued to users (kept in memory for the life of the
// process); the access client signs and checks JWT access tokens with the key pair under <home>/access/etc/keys
// (nodes of a cluster hold the same key, or trust each other's in its trusted/ folder).
package org.talleto.security.access;

import java.io.File;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.AccessClientException;
import org.jalrenor.access.client.AccessClientImpl;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;

@Service
public class AccessServiceImpl implements AccessService {

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Pattern> acceptedScopes = new CopyOnWriteArrayList<>();
    private final Set<String> revokedTokenIds = ConcurrentHashMap.newKeySet();
    private AccessClientImpl accessClient;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * This context's server (a test may run two).
     */
    private ArtifactoryContext context() {
        return applicationContext instanceof ArtifactoryContext ? (ArtifactoryContext) applicationContext
                : ContextHelper.get();
    }

    @Override
    public ServiceId getArtifactoryServiceId() {
        return new ServiceId("talleto", context().getArtifactoryHome().getArtifactoryProperties()
                .getProperty("clusterId", context().getServerId()));
    }

    @Override
    public synchronized AccessClient getAccessClient() {
        if (accessClient == null) {
            accessClient = new AccessClientImpl(getArtifactoryServiceId(),
                    new File(context().getArtifactoryHome().getHomeDir(), "access/etc/keys"));
        }
        return accessClient;
    }

    @Override
    public CreatedTokenInfo createToken(UserTokenSpec tokenSpec, boolean skipStatusCheck) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, tokenSpec.getUsername());
        return new CreatedTokenInfo(token, tokenSpec.getExpiresIn(), String.join(" ", tokenSpec.getScope()));
    }

    /**
     * Signed by the access client, for this service (the audience is its service id).
     */
    @Override
    public CreatedTokenInfo createToken(TokenSpec<?> tokenSpec) {
        ServiceId serviceId = getArtifactoryServiceId();
        JwtAccessToken token = getAccessClient().createToken(tokenSpec.createSubject(serviceId).getFormattedName(),
                tokenSpec.getScope(), List.of(serviceId.getFormattedName()),
                tokenSpec.getExpiresIn() == null ? 0 : tokenSpec.getExpiresIn(), tokenSpec.isRefreshable());
        return new CreatedTokenInfo(token.getTokenValue(), tokenSpec.getExpiresIn(),
                String.join(" ", tokenSpec.getScope()));
    }

    @Override
    public JwtAccessToken parseToken(String tokenValue) {
        return JwtAccessTokenImpl.parseTokenValue(tokenValue);
    }

    @Override
    public boolean verifyToken(JwtAccessToken accessToken) {
        return verifyAndGetResult(accessToken).isSuccessful();
    }

    /**
     * Signed by a trusted key, not expired, meant for this service, not revoked, and of accepted scopes only.
     */
    @Override
    public TokenVerifyResult verifyAndGetResult(JwtAccessToken accessToken) {
        JwtAccessToken authenticated;
        try {
            authenticated = getAccessClient().authenticate(accessToken.getTokenValue());
        } catch (AccessClientException e) {
            return TokenVerifyResult.failure(e.getMessage());
        }
        if (revokedTokenIds.contains(accessToken.getTokenId())) {
            return TokenVerifyResult.failure("Token revoked");
        }
        for (String scope : accessToken.getScope()) {
            if (acceptedScopes.stream().noneMatch(pattern -> pattern.matcher(scope).matches())) {
                return TokenVerifyResult.failure("Scope not accepted: " + scope);
            }
        }
        return TokenVerifyResult.success(authenticated);
    }

    /**
     * The stand-in's service id does not change: a token that failed verification fails again.
     */
    @Override
    public boolean verifyTokenIfServiceIdChanged(JwtAccessToken accessToken) {
        return verifyToken(accessToken);
    }

    @Override
    public void registerAcceptedScopePattern(Pattern pattern) {
        acceptedScopes.add(pattern);
    }

    @Override
    public void revokeToken(String tokenValue) {
        if (tokenValue != null && !tokens.containsKey(tokenValue) && tokenValue.split("\\.").length == 3) {
            revokedTokenIds.add(parseToken(tokenValue).getTokenId());
            return;
        }
        if (tokenValue == null || tokens.remove(tokenValue) == null) {
            throw new IllegalArgumentException("No such token");
        }
    }

    @Override
    public String extractSubjectUsername(String tokenValue) {
        String username = tokenValue == null ? null : tokens.get(tokenValue);
        if (username == null) {
            throw new IllegalArgumentException("No such token");
        }
        return username;
    }

    /**
     * Signed by the access client for the spec's audience, any service ("*@*") when it names none.
     */
    @Override
    public CreatedTokenInfo createNoPermissionToken(java.util.List<String> scope,
            org.talleto.api.security.access.TokenSpec tokenSpec, String extension) {
        java.util.List<String> audience = tokenSpec.getAudience() != null ? tokenSpec.getAudience()
                : java.util.Collections.singletonList("*@*");
        long expiresIn = tokenSpec.getExpiresIn() != null ? tokenSpec.getExpiresIn() : 0;
        org.jalrenor.access.token.JwtAccessToken token = getAccessClient().createToken(tokenSpec.getSubject(), scope,
                audience, expiresIn, false, extension);
        return new CreatedTokenInfo(token.getTokenValue(), tokenSpec.getExpiresIn(), String.join(" ", scope));
    }

    @Override
    public String extractSubjectUsername(org.jalrenor.access.token.JwtAccessToken accessToken) {
        return accessToken.getSubject();
    }
}
