// Stand-in for the maker's licence library: its legacy-format verifier, which accepts no licence.
package org.jalrenor.license.legacy;

import java.security.PublicKey;

import org.jalrenor.license.exception.LicenseException;

public class LegacyLicenseParser {

    /**
     * The signature scheme of the legacy format is not available here, so no licence verifies.
     */
    public SignedLicense verify(String rawLicense, PublicKey publicKey) throws LicenseException {
        throw new LicenseException("License is invalid");
    }
}
