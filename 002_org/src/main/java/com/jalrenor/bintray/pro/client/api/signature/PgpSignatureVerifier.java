/*
 * Checks a detached PGP signature over a content stream using Bouncy Castle. The signature text is
 * decoded, unwrapped from a compressed packet if needed, and read as a signature list. The public
 * key text is loaded as a key ring collection, and the key whose ID matches the first signature
 * verifies the content streamed through it. Any exception along the way, such as a non-signature
 * object or a missing key, turns into false.
 */
package com.jalrenor.bintray.pro.client.api.signature;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.iostreams.streams.in.StringInputStream;

/**
 * Utility class for verifying PGP signatures
 */
public class PgpSignatureVerifier {

    /**
     * Only the first signature in the list is checked. If no key in the rings has its ID,
     * getPublicKey returns null, init fails, and the method returns false.
     */
    public static boolean verify(String clearPubKey, String clearSignature, InputStream is) {
        InputStream pubKeyStream = null;
        InputStream signatureStream = null;
        InputStream contentStream = null;
        try {
            pubKeyStream = new StringInputStream(clearPubKey);
            // getDecoderStream accepts both armored and binary input, so the signature text may be
            // either form.
            signatureStream = PGPUtil.getDecoderStream(new StringInputStream(clearSignature));
            BcKeyFingerprintCalculator calculator = new BcKeyFingerprintCalculator();

            // Read signature data
            Object o = new PGPObjectFactory(signatureStream, calculator).nextObject();
            PGPSignatureList sigList;
            // A compressed packet wraps the signature list, so a second factory over its data
            // stream is needed to reach the list.
            if (o instanceof PGPCompressedData) {
                PGPCompressedData data = (PGPCompressedData) o;
                PGPObjectFactory fac = new PGPObjectFactory(data.getDataStream(), calculator);
                sigList = (PGPSignatureList) fac.nextObject();
            } else {
                sigList = (PGPSignatureList) o;
            }

            // Read public key rings data
            PGPPublicKeyRingCollection pubRingCollection = new PGPPublicKeyRingCollection(
                    PGPUtil.getDecoderStream(pubKeyStream),
                    calculator);

            contentStream = new BufferedInputStream(is);
            PGPSignature sig = sigList.get(0);
            PGPPublicKey key = pubRingCollection.getPublicKey(sig.getKeyID());
            sig.init(new BcPGPContentVerifierBuilderProvider(), key);

            // Reads the content in 4096-byte chunks until read returns -1, and updates the
            // signature with exactly the bytes read each time.
            byte[] bytes = new byte[4096];
            int read;
            while ((read = is.read(bytes)) >= 0) {
                sig.update(bytes, 0, read);
            }
            contentStream.close();
            pubKeyStream.close();
            signatureStream.close();
            return sig.verify();
        } catch (Exception e) {
            return false;
        } finally {
            // The caller's content stream is closed on every path, including failures.
            IOUtils.closeQuietly(is);
        }
    }
}
