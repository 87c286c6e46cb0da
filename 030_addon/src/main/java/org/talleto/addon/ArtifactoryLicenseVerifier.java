/*
 * Decides whether one license key is acceptable for this installation. The key is normalized and
 * rejected if blank. It is then loaded through the license manager and its "artifactory" product
 * is taken: a load failure or a missing product gives error, and a product expiring at or before
 * the cutoff time gives notForThisVersion. Only a key that passes these checks reaches the HA
 * rule. On a non-HA home any such key is valid; on an HA home the product type must be enterprise,
 * or enterprise or trial when a cluster license is not required. All methods are static and keep
 * no state.
 */
package org.talleto.addon;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.common.ArtifactoryHome;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.util.ObfuscatedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The actual license verifier
 */
public class ArtifactoryLicenseVerifier {

    private static final Logger log = LoggerFactory.getLogger(ArtifactoryLicenseVerifier.class);
    /**
     * A second logger, named at runtime from an encoded string, receives full stack traces at
     * debug level while the main logger gets only the message.
     */
    private static final Logger debugLog = LoggerFactory.getLogger(
            new ObfuscatedString(new long[] {2731559786009819271L, -1294798864979958372L, 493539018728922049L,
                    -7676131744833282422L, 5840148757141871421L, -9166198372908531643L})
                    .toString());
    /**
     * Read once at class load from LicenseConstants; keys whose product expires at or before this
     * instant are treated as not for this version.
     */
    private static final long cutoffTime = LicenseConstants.cutoffTime;

    /**
     * Verifies a license key
     *
     * @param licenseKey     License key to verify
     * @param requireCluster If true then the license must be cluster
     * @return Validation result {@link AddRemoveLicenseVerificationResult}
     */
    @SuppressWarnings("SimplifiableIfStatement")
    protected static AddRemoveLicenseVerificationResult verifyLicense(ArtifactoryHome artifactoryHome, String licenseKey,
            boolean requireCluster) {
        LicenseManager manager = new LicenseManager();
        // Formatting comes before the blank check, so a key that formats to blank returns
        // invalidKey without the loader being called.
        licenseKey = manager.formatLicenseKey(licenseKey);
        if (StringUtils.isBlank(licenseKey)) {
            return AddRemoveLicenseVerificationResult.invalidKey;
        }
        Product product = loadProduct(licenseKey);
        // A null here covers both a LicenseException and a key that loads but has no "artifactory"
        // entry; both map to error.
        if (product == null) {
            return AddRemoveLicenseVerificationResult.error;
        }
        if (!isExpiresAfter(product, cutoffTime)) {
            return AddRemoveLicenseVerificationResult.notForThisVersion;
        }
        return checkHALicense(artifactoryHome, requireCluster, product);
    }

    private static AddRemoveLicenseVerificationResult checkHALicense(ArtifactoryHome artifactoryHome,
            boolean requireCluster, Product product) {
        // Outcome table: non-HA home gives valid whatever the type or requireCluster; HA with
        // requireCluster true gives valid only for enterprise, so trial gives invalidHaKey; HA
        // with requireCluster false accepts enterprise or trial.
        boolean artifactoryHA = artifactoryHome.isHaConfigured();
        if (artifactoryHA) {
            boolean licenseIsHA = product.getType().equals(Product.Type.ENTERPRISE);
            boolean licenseIsTrial = product.getType().equals(Product.Type.TRIAL);
            if (requireCluster) {
                return licenseIsHA ? AddRemoveLicenseVerificationResult.valid
                        : AddRemoveLicenseVerificationResult.invalidHaKey;
            } else {
                //Allow enterprise or trial
                boolean licenseOk = licenseIsHA || licenseIsTrial;
                return licenseOk ? AddRemoveLicenseVerificationResult.valid
                        : AddRemoveLicenseVerificationResult.invalidHaKey;
            }
        }
        return AddRemoveLicenseVerificationResult.valid;

    }

    /**
     * Checks if a product was valid after a certain date
     *
     * @param product The tested product
     * @param then    The time to compare
     * @return True if the product is valid
     */
    private static boolean isExpiresAfter(Product product, long then) {
        // All comparisons are strict: false when then is not above the fixed threshold, when
        // product is null, or when the expiry equals then exactly; an expiry one millisecond after
        // then gives true.
        if (then > 1274803121468L && product != null && product.getExpires().getTime() > then) {
            return true;
        }
        return false;
    }

    private static Product loadProduct(String licenseKey) {
        try {
            LicenseManager manager = new LicenseManager();
            Map<String, Product> licenseMap = manager.load(licenseKey);
            // The lookup yields null when the key holds no "artifactory" product, which
            // verifyLicense treats the same as a load failure.
            Product product = licenseMap.get("artifactory");
            return product;
        } catch (LicenseException e) {
            log.error(e.getMessage());
            debugLog.debug(e.getMessage(), e);
            return null;
        }
    }
}
