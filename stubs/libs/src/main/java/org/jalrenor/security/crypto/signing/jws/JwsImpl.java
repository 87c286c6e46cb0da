// Stand-in for the maker's crypto library: checks a compact JWS (RSA or EC signature) with the public key of a PGP key.
package org.jalrenor.security.crypto.signing.jws;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.security.crypto.signing.gpg.PGPKeyParser;

public class JwsImpl implements Jws {

    @Override
    public boolean verifyJwsSignature(byte[] publicKey, String jws) {
        PublicKey key;
        try {
            key = new JcaPGPKeyConverter().getPublicKey(PGPKeyParser.pgpPublicKeyParse(publicKey));
        } catch (Exception e) {
            throw new CryptoRuntimeException("Failed to read the public key: " + e.getMessage(), e);
        }
        try {
            JWSObject jwsObject = JWSObject.parse(jws);
            JWSVerifier verifier;
            if (key instanceof RSAPublicKey) {
                verifier = new RSASSAVerifier((RSAPublicKey) key);
            } else if (key instanceof ECPublicKey) {
                verifier = new ECDSAVerifier((ECPublicKey) key);
            } else {
                throw new CryptoRuntimeException("Unsupported key algorithm " + key.getAlgorithm());
            }
            return jwsObject.verify(verifier);
        } catch (CryptoRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoRuntimeException("Failed to verify the JWS: " + e.getMessage(), e);
        }
    }
}
