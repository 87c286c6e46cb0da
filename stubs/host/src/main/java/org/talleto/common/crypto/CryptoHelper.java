// Stand-in for the server core: recognises the kinds of secrets users present; keeps no master key (so no stored
// secret is encrypted).
package org.talleto.common.crypto;

public abstract class CryptoHelper {

    /**
     * Forgets the loaded master key (another node changed it); the stand-in keeps none.
     */
    public static void unsetArtifactoryEncryptionWrapper(org.talleto.common.ArtifactoryHome home) {
    }

    /**
     * The secret as stored, decrypted when it is encrypted (the stand-in encrypts none).
     */
    public static String decryptIfNeeded(org.talleto.common.ArtifactoryHome home, String value) {
        return value;
    }

    /**
     * The secret as it is to be stored or handed out, encrypted when there is a master key (the stand-in has none).
     */
    public static String encryptIfNeeded(org.talleto.common.ArtifactoryHome home, String value) {
        return value;
    }

    /**
     * API keys are long opaque strings starting with "AKC" (the stand-in core hands out no others).
     */
    public static boolean isApiKey(String value) {
        return value != null && value.startsWith("AKC") && value.length() >= 64;
    }
}
