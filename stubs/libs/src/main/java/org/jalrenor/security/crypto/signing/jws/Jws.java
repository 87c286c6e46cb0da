// Stand-in for the maker's crypto library: checks JSON web signatures (compact JWS) against a public key.
package org.jalrenor.security.crypto.signing.jws;

public interface Jws {

    /**
     * @param publicKey the signer's public key, a PGP public key (armored or binary)
     * @param jws       the compact JWS
     * @return whether the JWS is signed by the key's private key
     * @throws org.jalrenor.security.crypto.exception.CryptoRuntimeException when the key or the JWS can't be read
     */
    boolean verifyJwsSignature(byte[] publicKey, String jws);
}
