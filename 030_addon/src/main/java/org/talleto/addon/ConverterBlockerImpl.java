/*
 * Decides once per instance whether the early conversion must be blocked, caching the answer in a
 * Boolean where null means not yet evaluated. The evaluation picks the cluster or standalone pool
 * from the HA setting and passes each stored key to the verifier without requiring a cluster
 * license. The first valid key unblocks conversion; if no key is valid, including when the pool is
 * empty, conversion is blocked.
 */
package org.talleto.addon;

import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.common.ArtifactoryHome;
import org.talleto.converter.ConverterBlocker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the early converter know whether the conversion should be blocked, which is the case
 * when no valid installed license was found.
 */
public class ConverterBlockerImpl implements ConverterBlocker {
    private static final Logger log = LoggerFactory.getLogger(ConverterBlockerImpl.class);
    /**
     * Null until the first evaluation and fixed afterwards, so later license changes and the home
     * passed on later calls have no effect on this instance.
     */
    private Boolean blockConvert;

    @Override
    public boolean shouldBlockConvert(ArtifactoryHome home) {
        ensureEvaluated(home);
        return blockConvert;
    }

    private void ensureEvaluated(ArtifactoryHome artifactoryHome) {
        if (blockConvert == null) {
            computeBlocking(artifactoryHome);
        }
    }

    private void computeBlocking(ArtifactoryHome artifactoryHome) {
        if (blockConvert == null) {
            ArtifactoryLicensePool licensePool;
            if (artifactoryHome.isHaConfigured()) {
                licensePool = new ClusterLicensePool(artifactoryHome);
            } else {
                licensePool = new StandaloneLicensePool(artifactoryHome);
            }
            // An empty pool skips the loop entirely and falls through to blocking.
            for (String licenseKey : licensePool.getArtifactoryLicenses()) {
                AddRemoveLicenseVerificationResult status = ArtifactoryLicenseVerifier
                        .verifyLicense(artifactoryHome, licenseKey, false);
                log.debug("License status is: {}", status);
                if (status.isValid()) {
                    log.debug("Found a valid license, allowed to perform conversion");
                    blockConvert = false;
                    return;
                }
            }
            log.warn("No valid installed license found. Blocking conversion");
            blockConvert = true;
        }
    }
}
