/*
 * Generates a fresh 2048-bit RSA key pair for each instance and wraps it as a self-certified
 * OpenPGP secret key whose private part is locked with AES-256 under the given passphrase. The
 * public key and the whole secret key are then each written as an ASCII-armored block.
 */
package org.talleto.start;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * An OpenPGP RSA signing key pair made for a test, as the armored key blocks that the GPG key store takes.
 */
public final class GpgKeys {

    public final String publicKey;
    public final String privateKey;

    /**
     * @param passphrase the passphrase that opens the private key
     */
    public GpgKeys(String passphrase) throws IOException, PGPException {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // The arguments are the public exponent 65537, a 2048-bit modulus and prime-test certainty
        // 12. Each construction draws new randomness, so two instances never share a key.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
        BcPGPKeyPair pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        // The key certifies its own user id, signing with SHA-256. The SHA-1 calculator checksums
        // the encrypted secret key packet, and the two nulls mean no hashed or unhashed signature
        // subpackets.
        PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pair, "repo <repo@example.com>",
                new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).build(passphrase.toCharArray()));
        publicKey = armored(secretKey.getPublicKey().getEncoded());
        // The encoded secret key carries the public key as well, so privateKey alone holds the
        // whole pair.
        privateKey = armored(secretKey.getEncoded());
    }

    private static String armored(byte[] encoded) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the armored stream writes the armor footer, so out is read only after this block
        // ends.
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            armored.write(encoded);
        }
        // Armor output is pure ASCII, so decoding with US-ASCII loses nothing.
        return out.toString(StandardCharsets.US_ASCII);
    }
}
