package org.jalrenor.license.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Uses one provider instance instead of creating a new one every time. For the setting to take effect,
 * system property jfrog.license.manager.use.static.bc.provider must be set to true (default = true).
 */

public class SharedProviders {

    /**
     * Created once per class load and reused by every caller while the property below allows it.
     */
    private static final BouncyCastleProvider sharedProvider = new BouncyCastleProvider();

    public static BouncyCastleProvider getProvider() {
        // The property defaults to "true" when unset. Any other value gives a fresh provider per
        // call.
        if ("true".equalsIgnoreCase(System.getProperty(
                "jfrog.license.manager.use.static.bc.provider", "true"))) {
            return sharedProvider;
        }
        return new BouncyCastleProvider();
    }
}
