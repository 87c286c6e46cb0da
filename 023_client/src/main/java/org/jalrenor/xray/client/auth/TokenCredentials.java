package org.jalrenor.xray.client.auth;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.util.DateUtils;

import java.security.Principal;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.Credentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default {@link TokenCredentials} implementation can hold a token.
 */
public class TokenCredentials implements Credentials {

    private static final Logger log = LoggerFactory.getLogger(TokenCredentials.class);
    private String token;
    /**
     * When false, hasValidToken only checks that the token is non-null.
     */
    private boolean validateTokenExpiry;

    // Clock skew tolerance applied when comparing the token expiration time
    private int skewSeconds = -20;

    public TokenCredentials() {
        token = null;
        validateTokenExpiry = false;
    }

    /**
     * Leaves the token null, so the first request has to generate one.
     */
    public TokenCredentials(boolean performExpiryCheck) {
        validateTokenExpiry = performExpiryCheck;
    }

    /**
     * Expiry checking stays off here, so any non-null token counts as valid.
     */
    public TokenCredentials(String token) {
        this.token = token;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    /**
     * HTTP auth schemes read the password, so this is how the token reaches the bearer header.
     */
    public String getPassword() {
        return getToken();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * With expiry checking, a blank token is invalid; without it, only null is invalid and an
     * empty string passes.
     */
    boolean hasValidToken() {
        if (validateTokenExpiry) {
            return isValidTokenExpiry();
        }

        return token != null;
    }

    /**
     * Checks that the token is not expired, allowing for skewSeconds of clock drift.
     * If the expiration time cannot be determined, the token is treated as valid.
     * @return false if the token is blank or expired, true otherwise
     */
    private boolean isValidTokenExpiry() {
        if (StringUtils.isNotBlank(token)) {
            try {
                Date now = new Date();
                JWT jwt = JWTParser.parse(token);
                Date expirationTime = jwt.getJWTClaimsSet().getExpirationTime();
                // A negative skew makes tokens count as expired early: with -20, a token expiring
                // 15 seconds from now is already invalid and gets renewed.
                return DateUtils.isAfter(expirationTime, now, skewSeconds);
            } catch(ParseException e) {
                log.error("Error parsing token. {}", e.getMessage());
                log.debug("Error parsing token", e);
            } catch(Exception e) {
                log.error("Could not validate token expiry. {}", e.getMessage());
                log.debug("Could not validate token expiry.", e);
            }

            // A token whose expiry cannot be read is still sent; if the server answers 401, the
            // response interceptor clears it.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Equality and hash use only the token, not the expiry-check flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TokenCredentials that = (TokenCredentials) o;
        return Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {

        return Objects.hash(token);
    }
}
