/*
 * Contract for online license checks. The license classes here call validateLicense and use the
 * isValid of its result to accept or reject a key.
 */
package org.talleto.addon;

import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.state.model.StateInitializer;
import org.jalrenor.license.api.License;

public interface OnlineLicenseValidationService extends StateInitializer {

    AddRemoveLicenseVerificationResult validateLicense(String licenseKey, License license) ;

    AddRemoveLicenseVerificationResult attachLicense(String signedKey, License license);

    void executePeriodicReport();
}
