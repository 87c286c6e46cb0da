// Stand-in for the maker's access library: signs tokens (RS256 JWTs) with the service's key pair in a keys folder (private.key, made with public.key when missing) and accepts tokens signed by that key or by a public key or certificate in its trusted/ folder (the circle of trust).
package org.jalrenor.access.client;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.security.cert.CertificateFactory;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;

public class AccessClientImpl implements AccessAdminClient {

    private static final long CLOCK_SKEW_SECS = 60;

    private final ServiceId serviceId;
    private final File keysDir;
    private PrivateKey privateKey;
    private RSAPublicKey publicKey;

    /**
     * @param keysDir the folder of private.key (PKCS#8 PEM) and public.key, and of trusted/
     */
    public AccessClientImpl(ServiceId serviceId, File keysDir) {
        this.serviceId = serviceId;
        this.keysDir = keysDir;
    }

    @Override
    public ServiceId getServiceId() {
        return serviceId;
    }

    @Override
    public JwtAccessToken authenticate(String tokenValue) {
        SignedJWT jwt;
        JWTClaimsSet claims;
        try {
            jwt = SignedJWT.parse(tokenValue);
            claims = jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            throw new AccessClientException("Not an access token: " + e.getMessage(), e);
        }
        if (!isSignedByTrustedKey(jwt)) {
            throw new AccessClientException("Token not signed by a trusted key");
        }
        Date expiry = claims.getExpirationTime();
        if (expiry != null && !DateUtils.isAfter(expiry, new Date(), CLOCK_SKEW_SECS)) {
            throw new AccessClientException("Token expired at " + expiry);
        }
        List<String> audience = claims.getAudience();
        if (audience.stream().noneMatch(this::isMeantForThisService)) {
            throw new AccessClientException("Token not meant for " + serviceId + ": " + audience);
        }
        return JwtAccessTokenImpl.parseTokenValue(tokenValue);
    }

    @Override
    public JwtAccessToken createToken(String subject, List<String> scope, List<String> audience, long expiresInSecs,
            boolean refreshable) {
        return createToken(subject, scope, audience, expiresInSecs, refreshable, null);
    }

    @Override
    public JwtAccessToken createToken(String subject, List<String> scope, List<String> audience, long expiresInSecs,
            boolean refreshable, String extension) {
        Date now = new Date();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .jwtID(UUID.randomUUID().toString())
                .issuer(serviceId.getFormattedName())
                .subject(subject)
                .audience(audience)
                .claim(JwtAccessTokenImpl.SCOPE_CLAIM, String.join(" ", scope))
                .claim(JwtAccessTokenImpl.REFRESHABLE_CLAIM, refreshable)
                .issueTime(now);
        if (extension != null) {
            claims.claim(JwtAccessTokenImpl.EXTENSION_CLAIM, extension);
        }
        if (expiresInSecs > 0) {
            claims.expirationTime(new Date(now.getTime() + expiresInSecs * 1000));
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT).build(),
                claims.build());
        try {
            loadOwnKeys();
            jwt.sign(new RSASSASigner(privateKey));
        } catch (JOSEException | IOException | GeneralSecurityException e) {
            throw new AccessClientException("Cannot sign a token for " + subject + ": " + e.getMessage(), e);
        }
        return JwtAccessTokenImpl.parseTokenValue(jwt.serialize());
    }

    /**
     * "type@id" where the id (after the last "@") is this service's or "*", whatever the type.
     */
    private boolean isMeantForThisService(String audience) {
        int at = audience.lastIndexOf('@');
        if (at < 0) {
            return false;
        }
        String id = audience.substring(at + 1);
        return "*".equals(id) || serviceId.getServiceId().equals(id);
    }

    private boolean isSignedByTrustedKey(SignedJWT jwt) {
        if (!JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm())) {
            return false;
        }
        try {
            for (RSAPublicKey key : trustedKeys()) {
                if (jwt.verify(new RSASSAVerifier(key))) {
                    return true;
                }
            }
            return false;
        } catch (JOSEException | IOException | GeneralSecurityException e) {
            throw new AccessClientException("Cannot check the token's signature: " + e.getMessage(), e);
        }
    }

    /**
     * This service's public key, then those in trusted/ (read at each call, so that a key can be added while
     * running).
     */
    private List<RSAPublicKey> trustedKeys() throws IOException, GeneralSecurityException {
        loadOwnKeys();
        List<RSAPublicKey> keys = new ArrayList<>();
        keys.add(publicKey);
        File[] trusted = new File(keysDir, "trusted").listFiles(File::isFile);
        if (trusted != null) {
            for (File file : trusted) {
                keys.add(readPublicKey(file));
            }
        }
        return keys;
    }

    private synchronized void loadOwnKeys() throws IOException, GeneralSecurityException {
        if (privateKey != null) {
            return;
        }
        File privateFile = new File(keysDir, "private.key");
        File publicFile = new File(keysDir, "public.key");
        if (!privateFile.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            Files.createDirectories(keysDir.toPath());
            Files.writeString(privateFile.toPath(), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
            Files.writeString(publicFile.toPath(), pem("PUBLIC KEY", pair.getPublic().getEncoded()));
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(pemBody(Files.readString(privateFile.toPath()))));
        publicKey = key instanceof RSAPrivateCrtKey
                ? (RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(((RSAPrivateCrtKey) key).getModulus(),
                ((RSAPrivateCrtKey) key).getPublicExponent()))
                : readPublicKey(publicFile);
        privateKey = key;
    }

    /**
     * A PEM public key ("PUBLIC KEY") or certificate ("CERTIFICATE").
     */
    private static RSAPublicKey readPublicKey(File file) throws IOException, GeneralSecurityException {
        String text = Files.readString(file.toPath());
        if (text.contains("CERTIFICATE")) {
            return (RSAPublicKey) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)))
                    .getPublicKey();
        }
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBody(text)));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] pemBody(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }
}
