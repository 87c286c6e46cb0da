// Stand-in for the maker's access library: an access token read from its JWT (the claims only; the signature is checked by AccessClient.authenticate).
package org.jalrenor.access.token;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class JwtAccessTokenImpl implements JwtAccessToken {

    public static final String SCOPE_CLAIM = "scope";
    public static final String REFRESHABLE_CLAIM = "rfr";
    public static final String EXTENSION_CLAIM = "ext";

    private final String tokenValue;
    private final JWTClaimsSet claims;

    public JwtAccessTokenImpl(String tokenValue, JWTClaimsSet claims) {
        this.tokenValue = tokenValue;
        this.claims = claims;
    }

    /**
     * @throws IllegalArgumentException when the value is no JWT
     */
    public static JwtAccessToken parseTokenValue(String tokenValue) {
        try {
            return new JwtAccessTokenImpl(tokenValue, SignedJWT.parse(tokenValue).getJWTClaimsSet());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an access token: " + e.getMessage(), e);
        }
    }

    @Override
    public String getTokenValue() {
        return tokenValue;
    }

    @Override
    public String getTokenId() {
        return claims.getJWTID();
    }

    @Override
    public String getSubject() {
        return claims.getSubject();
    }

    @Override
    public String getIssuer() {
        return claims.getIssuer();
    }

    @Override
    public List<String> getAudience() {
        return claims.getAudience();
    }

    @Override
    public List<String> getScope() {
        Object scope = claims.getClaim(SCOPE_CLAIM);
        if (scope == null || scope.toString().isBlank()) {
            return Collections.emptyList();
        }
        return Arrays.stream(scope.toString().trim().split("\\s+")).collect(Collectors.toList());
    }

    @Override
    public Date getIssuedAt() {
        return claims.getIssueTime();
    }

    @Override
    public Date getExpirationTime() {
        return claims.getExpirationTime();
    }

    @Override
    public Long getExpiresIn() {
        Date expiry = claims.getExpirationTime();
        Date issued = claims.getIssueTime();
        return expiry == null || issued == null ? null : (expiry.getTime() - issued.getTime()) / 1000;
    }

    @Override
    public boolean isRefreshable() {
        return Boolean.TRUE.equals(claims.getClaim(REFRESHABLE_CLAIM));
    }

    @Override
    public String getExtension() {
        return (String) claims.getClaim(EXTENSION_CLAIM);
    }

    @Override
    public String toString() {
        return "JwtAccessToken[id=" + getTokenId() + ", subject=" + getSubject() + ", scope=" + getScope() + "]";
    }
}
