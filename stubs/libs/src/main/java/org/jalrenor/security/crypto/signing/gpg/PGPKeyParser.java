// Stand-in for the maker's crypto library: reads a PGP public key (armored or binary) and its key id.
package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

public class PGPKeyParser {

    private PGPKeyParser() {
    }

    /**
     * The master key of the first key ring in the bytes.
     *
     * @throws PGPException when the bytes hold no public key
     */
    public static PGPPublicKey pgpPublicKeyParse(byte[] key) throws IOException, PGPException {
        try (InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(key))) {
            Iterator<PGPPublicKeyRing> rings = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator())
                    .getKeyRings();
            if (!rings.hasNext()) {
                throw new PGPException("No public key found");
            }
            return rings.next().getPublicKey();
        }
    }

    /**
     * The key's 64-bit key id as 16 lowercase hex digits (as gpg's long key id).
     */
    public static String calculateKeyId(PGPPublicKey publicKey) {
        return String.format("%016x", publicKey.getKeyID());
    }
}
