// Stand-in for the maker's licence library: its multi-platform verifier, which accepts no licence.
package org.jalrenor.license.multiplatform;

import java.security.PublicKey;

import org.jalrenor.license.exception.LicenseException;

public class MultiplatformLicenseParser {

    /**
     * The signature scheme of the multi-platform format is not available here, so no licence verifies.
     */
    public License verify(String rawLicense, PublicKey publicKey) throws LicenseException {
        throw new LicenseException("License is invalid");
    }

    /**
     * The format's own hash is not available here; callers fall back to their own digest.
     */
    public String computeHash(String rawLicense) throws LicenseException {
        throw new LicenseException("License hash is not available");
    }
}
