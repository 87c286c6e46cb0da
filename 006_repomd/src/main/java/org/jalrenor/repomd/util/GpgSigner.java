/*
 * Static OpenPGP helpers built on BouncyCastle. signFile and clearSignFile take the first signing
 * key that signingKey finds in an armored secret key block, unlock it with the passphrase (empty
 * when null) and sign with SHA-256. verifyFile checks a detached signature against the keys of a
 * public key block, and the two key checks turn any failure into false. Keys and signatures are
 * read as US-ASCII text.
 */
package org.jalrenor.repomd.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * Detached, ASCII-armored OpenPGP signatures with keys given as armored key blocks.
 */
public abstract class GpgSigner {

    /**
     * Signs the content with the first signing key of the private key block.
     *
     * @return the armored detached signature
     */
    public static String signFile(String privateKey, String passphrase, InputStream content)
            throws IOException, PGPException {
        // Throws PGPException when no ring in the block holds a signing key.
        PGPSecretKey secretKey = signingKey(privateKey);
        // A null passphrase is tried as an empty one; a wrong passphrase makes extractPrivateKey
        // throw PGPException.
        PGPPrivateKey key = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(
                new BcPGPDigestCalculatorProvider()).build(passphrase == null ? new char[0] : passphrase.toCharArray()));
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
        // BINARY_DOCUMENT signs the bytes as they are, with no change to line endings.
        generator.init(PGPSignature.BINARY_DOCUMENT, key);
        byte[] buffer = new byte[8192];
        // Reads the content to its end but does not close it, so the caller keeps ownership of the
        // stream.
        for (int read = content.read(buffer); read >= 0; read = content.read(buffer)) {
            generator.update(buffer, 0, read);
        }
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        // Closing the armored stream writes its trailer, which must happen before the buffer is
        // turned into text.
        try (ArmoredOutputStream armored = new ArmoredOutputStream(signature)) {
            generator.generate().encode(armored);
        }
        return signature.toString(StandardCharsets.US_ASCII.name());
    }

    /**
     * Signs the text with the first signing key of the private key block, as a clear-signed message (RFC 4880
     * 7: the text, dash-escaped, then its signature; trailing white space of each line and the last line end are
     * not signed).
     *
     * @return the clear-signed message
     */
    public static String clearSignFile(String privateKey, String passphrase, String text)
            throws IOException, PGPException {
        PGPSecretKey secretKey = signingKey(privateKey);
        PGPPrivateKey key = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(
                new BcPGPDigestCalculatorProvider()).build(passphrase == null ? new char[0] : passphrase.toCharArray()));
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
        // CANONICAL_TEXT_DOCUMENT signs lines joined by CRLF, which the loop below feeds in by
        // hand.
        generator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, key);
        // Dropping one final newline keeps the split from producing an empty last line. split with
        // -1 keeps empty lines inside the text, so "a\n\nb\n" gives the lines "a", "", "b".
        String body = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        String[] lines = body.split("\n", -1);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // No try-with-resources here, because the clear text, its end marker and the signature
        // must all be written before close at 818.
        ArmoredOutputStream armored = new ArmoredOutputStream(message);
        // Starts the clear-signed header, which names SHA256 as the hash.
        armored.beginClearText(HashAlgorithmTags.SHA256);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                // CRLF goes only between lines, so the end of the last line is never signed.
                generator.update(new byte[]{'\r', '\n'});
            }
            // One trailing CR is removed, so CRLF input signs the same as LF input.
            String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
            // Trailing spaces and tabs are dropped only from the signed bytes; the message body
            // keeps them. For example, the line "ab \r" signs "ab" and is written as "ab \n".
            generator.update(line.replaceAll("[ \t]+$", "").getBytes(StandardCharsets.UTF_8));
            armored.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // After the clear text ends, the signature packet is encoded through the same armored
        // stream and becomes the armored signature block.
        armored.endClearText();
        generator.generate().encode(new BCPGOutputStream(armored));
        armored.close();
        return message.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Whether the detached signature of the content was made by a key of the public key block.
     */
    public static boolean verifyFile(String publicKey, String signature, InputStream content)
            throws IOException, PGPException {
        Object object = new BcPGPObjectFactory(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(signature.getBytes(StandardCharsets.US_ASCII)))).nextObject();
        // Anything other than a non-empty signature list, such as a key block or a literal packet,
        // gives false instead of an exception.
        if (!(object instanceof PGPSignatureList) || ((PGPSignatureList) object).isEmpty()) {
            return false;
        }
        PGPSignature pgpSignature = ((PGPSignatureList) object).get(0);
        // Only the first signature in the list is checked, against the key whose id it names.
        PGPPublicKey key = publicKeys(publicKey).getPublicKey(pgpSignature.getKeyID());
        // A signature by a key missing from the public block gives false rather than an error.
        if (key == null) {
            return false;
        }
        pgpSignature.init(new BcPGPContentVerifierBuilderProvider(), key);
        byte[] buffer = new byte[8192];
        // Reads the content to its end without closing it.
        for (int read = content.read(buffer); read >= 0; read = content.read(buffer)) {
            pgpSignature.update(buffer, 0, read);
        }
        return pgpSignature.verify();
    }

    /**
     * Whether the text is a private key block holding a signing key.
     */
    public static boolean verifyPrivateKey(String privateKey) {
        try {
            // Any exception, including a parse error or a block without a signing key, gives
            // false.
            return signingKey(privateKey) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the text is a public key block holding a key.
     */
    public static boolean verifyPublicKey(String publicKey) {
        try {
            // True when the block holds at least one key ring.
            return publicKeys(publicKey).getKeyRings().hasNext();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Searches every ring in collection order and every key in ring order, and returns the first
     * key that can sign.
     */
    private static PGPSecretKey signingKey(String privateKey) throws IOException, PGPException {
        PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
        for (Iterator<PGPSecretKeyRing> ringIterator = rings.getKeyRings(); ringIterator.hasNext(); ) {
            for (Iterator<PGPSecretKey> keys = ringIterator.next().getSecretKeys(); keys.hasNext(); ) {
                PGPSecretKey key = keys.next();
                if (key.isSigningKey()) {
                    return key;
                }
            }
        }
        throw new PGPException("No signing key in the private key block");
    }

    /**
     * Parses the block anew on each call; getDecoderStream accepts armored or binary input.
     */
    private static PGPPublicKeyRingCollection publicKeys(String publicKey) throws IOException, PGPException {
        return new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
    }
}
