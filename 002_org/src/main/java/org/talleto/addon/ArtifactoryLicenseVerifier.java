package org.talleto.addon;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.jalrenor.license.api.License;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.api.LicenseVerifier;
import org.jalrenor.license.exception.LicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies Artifactory license keys.
 */
public class ArtifactoryLicenseVerifier {
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryLicenseVerifier.class);
    private static final Logger detailLog = LoggerFactory.getLogger(new org.jalrenor.license.provider.PackedString(new long[]{2731559786009819271L,
            -1294798864979958372L, 493539018728922049L, -7676131744833282422L, 5840148757141871421L,
            -9166198372908531643L}).toString());
    /**
     * Read once at class load. Every key checked later is compared against this one value.
     */
    private static final long minExpiry = LicenseSeedHolder.seed; // licenses must expire after this time stamp

    private static LicenseVerifier licenseDecoder = new LicenseVerifier();


    /**
     * Performs trivial license verification to ensure that the license key provided is valid and signed
     * @param artifactoryHome used to check whether HA is configured
     * @return the verification result of the license key
     */
    protected static AddRemoveLicenseVerificationResult verifyLicense(ArtifactoryHome artifactoryHome, String licenseKey, boolean mustBeEnterprise, boolean validateOnline ) {
        // The key goes through the decoder first. A blank result is rejected as invalidKey before
        // any parsing is attempted.
        String normalizedKey = new LicenseVerifier().normalizeLicense(licenseKey);
        if (StringUtils.isBlank(normalizedKey)) {
            return AddRemoveLicenseVerificationResult.invalidKey;
        }
        // A key that fails to parse maps to error, not invalidKey.
        License license = loadLicense(normalizedKey);
        if (license == null) {
            return AddRemoveLicenseVerificationResult.error;
        }
        // A license that parses but carries no "artifactory" product also maps to error.
        Product artifactoryProduct = getArtifactoryProduct(license);
        if (artifactoryProduct == null) {
            return AddRemoveLicenseVerificationResult.error;
        }
        // A product expiring at or before minExpiry gets notForThisVersion.
        if (!isExpiryAfter(artifactoryProduct, minExpiry)) {    // verify this artifactory major version licensed
            return AddRemoveLicenseVerificationResult.notForThisVersion;
        }
        // The online check always runs when requested. Its failure only counts if the license
        // itself sets the validate-online flag to true.
        if(validateOnline) {
            final AddRemoveLicenseVerificationResult result = ContextHelper.get().beanForType(OnlineLicenseValidationService.class).validateLicense(normalizedKey, license);
            if (license.getValidateOnline() != null && license.getValidateOnline() && !result.isValid()) {
                return result;
            }
        }
        // On HA, mustBeEnterprise accepts only ENTERPRISE, and otherwise TRIAL passes too. Without
        // HA, any product type that got this far is valid.
        if (artifactoryHome.isHaConfigured()) {
            boolean isEnterrpise = artifactoryProduct.getType().equals(Product.Type.ENTERPRISE);
            boolean isEvalTrial = artifactoryProduct.getType().equals(Product.Type.TRIAL);
            if (mustBeEnterprise) {
                return isEnterrpise ? AddRemoveLicenseVerificationResult.valid : AddRemoveLicenseVerificationResult.invalidHaKey;
            } else {
                return isEnterrpise || isEvalTrial ? AddRemoveLicenseVerificationResult.valid : AddRemoveLicenseVerificationResult.invalidHaKey;
            }
        }
        return AddRemoveLicenseVerificationResult.valid;
    }




    /**
     * Checks that the product expires after the given time stamp, which must itself be past a fixed lower bound
     * @param product  product hold the expires data
     * @param minGraceDays min date to use
     * @return true if the product expires after the given time stamp
     */
    private static boolean isExpiryAfter(Product product, long minGraceDays) {
       // A bound at or below this fixed value fails every product, whatever its expiry.
       if (minGraceDays <= 1274803121468L) {
            return false;
        }
        // A null product is never accepted. The expiry must be strictly later than the bound.
        return product != null && product.getExpires().getTime() > minGraceDays;
    }

    /**
     * Load the license and return null if the parsing of license has failed
     */
    private static License loadLicense(String licenseKey) {
        //In case of invalid license log an error and continue.
        try {
            return licenseDecoder.verifyLicense(licenseKey);
        } catch (LicenseException e) {
            log.error(e.getMessage());
            detailLog.debug(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The artifactory product from the license or null if no license exists
     */
    private static Product getArtifactoryProduct(License license) {
        if (license != null) {
            Map<String, Product> products = license.getProducts();
            if (products != null) {
                // Products are keyed by name. A license with no products map yields null.
                return products.get("artifactory");
            }
        }
        return null;
    }
}
