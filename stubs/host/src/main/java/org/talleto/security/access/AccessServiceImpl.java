// Stand-in for the server core: the service id of this server (made of the setting clusterId, by default its server
// id), the access tokens it issued to users (kept in memory for the life of the process), and signed tokens (JWT,
// HS256) that every node sharing the setting access.joinKey verifies.
package org.talleto.security.access;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;

@Service
public class AccessServiceImpl implements AccessService {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Pattern> acceptedScopes = new CopyOnWriteArrayList<>();
    private final Set<String> revokedTokenIds = ConcurrentHashMap.newKeySet();
    private byte[] joinKey;

    /**
     * This server's context (not the thread's: two nodes may run in one process).
     */
    @org.springframework.beans.factory.annotation.Autowired
    private org.springframework.context.ApplicationContext applicationContext;

    private org.talleto.api.context.ArtifactoryContext context() {
        return applicationContext instanceof org.talleto.api.context.ArtifactoryContext
                ? (org.talleto.api.context.ArtifactoryContext) applicationContext : ContextHelper.get();
    }

    @Override
    public ServiceId getArtifactoryServiceId() {
        return new ServiceId("talleto", context().getArtifactoryHome().getArtifactoryProperties()
                .getProperty("clusterId", context().getServerId()));
    }

    @Override
    public CreatedTokenInfo createToken(UserTokenSpec tokenSpec, boolean skipStatusCheck) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, tokenSpec.getUsername());
        return new CreatedTokenInfo(token, tokenSpec.getExpiresIn(), String.join(" ", tokenSpec.getScope()));
    }

    @Override
    public CreatedTokenInfo createToken(TokenSpec<?> tokenSpec) {
        ServiceId serviceId = getArtifactoryServiceId();
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("sub", tokenSpec.createSubject(serviceId).getFormattedName());
        claims.put("iss", serviceId.getFormattedName());
        claims.put("iat", now);
        if (tokenSpec.getExpiresIn() != null) {
            claims.put("exp", now + tokenSpec.getExpiresIn());
        }
        claims.put("scp", String.join(" ", tokenSpec.getScope()));
        String unsigned = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encode(json(claims));
        return new CreatedTokenInfo(unsigned + "." + encode(sign(unsigned)), tokenSpec.getExpiresIn(),
                String.join(" ", tokenSpec.getScope()));
    }

    @Override
    public JwtAccessToken parseToken(String tokenValue) {
        String[] parts = tokenValue == null ? new String[0] : tokenValue.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not an access token");
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> claims = JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
            return new SignedToken(tokenValue, claims);
        } catch (java.io.IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Not an access token", e);
        }
    }

    @Override
    public boolean verifyToken(JwtAccessToken accessToken) {
        return verifyAndGetResult(accessToken).isSuccessful();
    }

    @Override
    public TokenVerifyResult verifyAndGetResult(JwtAccessToken accessToken) {
        String value = accessToken.getTokenValue();
        int lastDot = value.lastIndexOf('.');
        byte[] signature;
        try {
            signature = Base64.getUrlDecoder().decode(value.substring(lastDot + 1));
        } catch (IllegalArgumentException e) {
            return TokenVerifyResult.failure("Bad signature");
        }
        if (!MessageDigest.isEqual(signature, sign(value.substring(0, lastDot)))) {
            return TokenVerifyResult.failure("Bad signature");
        }
        if (accessToken.getExpirationTime() != null
                && accessToken.getExpirationTime() < System.currentTimeMillis() / 1000) {
            return TokenVerifyResult.failure("Token expired");
        }
        if (revokedTokenIds.contains(accessToken.getTokenId())) {
            return TokenVerifyResult.failure("Token revoked");
        }
        for (String scope : accessToken.getScope()) {
            if (acceptedScopes.stream().noneMatch(pattern -> pattern.matcher(scope).matches())) {
                return TokenVerifyResult.failure("Scope not accepted: " + scope);
            }
        }
        return TokenVerifyResult.success();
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
        if (tokenValue != null && tokenValue.split("\\.").length == 3) {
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

    private synchronized byte[] sign(String content) {
        if (joinKey == null) {
            String setting = context().getArtifactoryHome().getArtifactoryProperties()
                    .getProperty("access.joinKey", null);
            if (setting != null) {
                joinKey = setting.getBytes(StandardCharsets.UTF_8);
            } else {
                joinKey = new byte[32];
                random.nextBytes(joinKey);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(joinKey, "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] json(Map<String, Object> claims) {
        try {
            return JSON.writeValueAsBytes(claims);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class SignedToken implements JwtAccessToken {
        private final String value;
        private final Map<String, Object> claims;

        private SignedToken(String value, Map<String, Object> claims) {
            this.value = value;
            this.claims = claims;
        }

        @Override
        public String getTokenId() {
            return (String) claims.get("jti");
        }

        @Override
        public String getSubject() {
            return (String) claims.get("sub");
        }

        @Override
        public String getIssuer() {
            return (String) claims.get("iss");
        }

        @Override
        public List<String> getScope() {
            String scope = (String) claims.get("scp");
            List<String> scopes = new ArrayList<>();
            if (scope != null && !scope.isEmpty()) {
                scopes.addAll(List.of(scope.split(" ")));
            }
            return scopes;
        }

        @Override
        public Long getExpirationTime() {
            Object exp = claims.get("exp");
            return exp == null ? null : ((Number) exp).longValue();
        }

        @Override
        public String getTokenValue() {
            return value;
        }
    }
}
