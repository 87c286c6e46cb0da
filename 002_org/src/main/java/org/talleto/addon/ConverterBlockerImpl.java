/*
 * Decides once whether conversion must be blocked, then remembers the answer. It reads the
 * installed keys from a LicenseFileStore when HA is configured, or from a FileLicensePool
 * otherwise. Each key goes through ArtifactoryLicenseVerifier.verifyLicense with the enterprise
 * and online checks turned off, and conversion is allowed as soon as one key passes.
 */
package org.talleto.addon;

import java.util.Set;

import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.common.ArtifactoryHome;
import org.talleto.converter.ConverterBlocker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inject this class to prevent the Converter from running on invalid installations
 */
public class ConverterBlockerImpl implements ConverterBlocker {
    private static final Logger log = LoggerFactory.getLogger(ConverterBlockerImpl.class);

    /**
     * Null means the state has not been computed yet; after the first shouldBlockConvert call it
     * holds true or false and is never recomputed.
     */
    private Boolean conversionBlocked;

    @Override
    public boolean shouldBlockConvert(ArtifactoryHome artifactoryHome) {
        initBlockState(artifactoryHome);
        return conversionBlocked;
    }

    private void initBlockState(ArtifactoryHome artifactoryHome) {
        if (conversionBlocked == null) {
           computeBlockState(artifactoryHome);
        }
    }

    private void computeBlockState(ArtifactoryHome artifactoryHome) {
        // Checked again here, so a direct call does nothing once the state is already set.
        if (conversionBlocked == null) {
            ArtifactoryLicensePool licenseFileStore = artifactoryHome.isHaConfigured() ? new LicenseFileStore(artifactoryHome) : new FileLicensePool(artifactoryHome);
            Set<String> licenses = licenseFileStore.getArtifactoryLicenses();
            for (String license : licenses) {
                AddRemoveLicenseVerificationResult licenseStatus = ArtifactoryLicenseVerifier.verifyLicense(artifactoryHome, license, false, false);
                log.debug("License status is: {}", licenseStatus);
                if (licenseStatus.isValid()) {
                    log.debug("Found a valid license, allowed to perform conversion");
                    conversionBlocked = false;
                    return;
                }
            }

            log.warn("No valid installed license found. Blocking conversion");
            // Reached when the key set is empty or every key fails, so an installation with no
            // keys is blocked.
            conversionBlocked = true;
        }
    }
}
