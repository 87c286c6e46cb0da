/*
 * Static helpers that decode a license key with a LicenseVerifier passed in by the caller. A
 * LicenseException becomes a logged error and a null result, and the product stored under the
 * fixed product name is picked out of the decoded license.
 */
package org.talleto.addon;

import org.jalrenor.license.api.License;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.api.LicenseVerifier;
import org.jalrenor.license.exception.LicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagerHelper {
    private final static Logger log = LoggerFactory.getLogger(new org.jalrenor.license.provider.PackedString(new long[]{-8281521134316950718L,
            -7448859617347204185L, 6998686237398994033L, 5725527860147473306L, 5060713859684228342L,
            -2061588710564112388L, -2706005033944306388L}).toString());

    /**
     * Returns null when the key does not decode and also when the license has no product under
     * that name.
     */
    protected static Product getArtifactoryProduct(String licenseKey, LicenseVerifier licenseDecoder) {
        License license = loadLicenseSafely(licenseKey, licenseDecoder);
        if (license != null){
            return license.getProducts().get("artifactory");
        }
        return null;
    }

    protected static License loadLicenseSafely(String licenseKey, LicenseVerifier licenseDecoder) {
        //In case of invalid license log an error and continue.
        try {
            return licenseDecoder.verifyLicense(licenseKey);
        } catch (LicenseException e) {
            // Only the message is logged at error level; the full stack trace goes to debug.
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            return null;
        }
    }
}
