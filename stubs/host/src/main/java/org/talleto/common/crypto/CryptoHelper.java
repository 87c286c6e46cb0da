// Stand-in for the server core: recognises the kinds of secrets users present.
package org.talleto.common.crypto;

public abstract class CryptoHelper {

    /**
     * API keys are long opaque strings starting with "AKC" (the stand-in core hands out no others).
     */
    public static boolean isApiKey(String value) {
        return value != null && value.startsWith("AKC") && value.length() >= 64;
    }
}
