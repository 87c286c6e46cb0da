/*
 * Keeps the installed license keys and the cached view of them in step. Keys are written to a pool
 * chosen by whether HA is configured, and every answer is read from a versioning cache whose
 * snapshots a LicenseVersioningCacheProvider builds over that same pool. Each call that changes
 * something (adding or removing keys, applying a predicate, releasing the license) updates the
 * pool or provider first and then calls promoteDbVersion, so the next get() sees the change. Keys
 * that fail online validation are reported to the provider, which leaves them out of the next
 * snapshot.
 */
package org.talleto.addon;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.exception.ArtifactoryLicenseException;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.db.security.service.VersioningCache;
import org.jalrenor.license.api.License;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.api.LicenseVerifier;
import org.jalrenor.license.exception.LicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseProvider {
    private static final Logger log = LoggerFactory.getLogger(LicenseProvider.class);
    private static final Logger detailLog = LoggerFactory.getLogger(new org.jalrenor.license.provider.PackedString(new long[]{2731559786009819271L,
            -1294798864979958372L, 493539018728922049L, -7676131744833282422L, 5840148757141871421L,
            -9166198372908531643L}).toString());

    private ArtifactoryLicensePool licensePool;
    /**
     * Shared with versionCache; changes to its invalid-key set, predicate or active key show up
     * only in snapshots built after the next promoteDbVersion.
     */
    private final LicenseVersioningCacheProvider cacheProvider;
    private final VersioningCache<LicenseVersioningCache> versionCache;
    private LicenseVerifier licenseDecoder = new LicenseVerifier();
    /**
     * Keys this instance has already accepted; refreshLicenses skips them, so each is decoded and
     * validated online only once.
     */
    private HashSet<String> knownLicenses = Sets.newHashSet();

    LicenseProvider() {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        licensePool = artifactoryHome.isHaConfigured() ? new LicenseFileStore(artifactoryHome) : new FileLicensePool(artifactoryHome);
        cacheProvider = new LicenseVersioningCacheProvider(licensePool);
        versionCache = new VersioningCache(60000L, cacheProvider);
    }

    /**
     * @return false if there is invalid license keys
     */
    boolean refreshLicenses(boolean only_new_keys) {
        boolean hasError = false;
        boolean change = licensePool.hasChange();
        // With only_new_keys false and no pool change, nothing happens and the method reports
        // success.
        if (only_new_keys || change) {
            //If we have invalid keys or changes in DB, go and try to activate them all,
            // no point in calling loadLicenseSafely(..) on known valid keys
            for (String licenseKey : licensePool.getArtifactoryLicenses()) {
                // Keys that fail to decode or lack the product are never added to knownLicenses,
                // so they are decoded again on every pass.
                if (!knownLicenses.contains(licenseKey)) {
                    //There are changes or we have any invalid keys that may have been activated successfully
                    License license = LicenseManagerHelper.loadLicenseSafely(licenseKey, licenseDecoder);
                    if (license != null) {
                        Product artifactoryProduct = license.getProducts().get("artifactory");
                        if (artifactoryProduct != null) {
                            if (validateOnline(licenseKey, license)) {
                                knownLicenses.add(licenseKey);
                                cacheProvider.removeInvalidLicense(licenseKey);
                            } else {
                                cacheProvider.addInvalidLicense(licenseKey);
                                hasError = true;

                            }
                        }
                    }
                }
            }
            // releaseLicense clears the provider's active key, so the rebuilt snapshot has to
            // select an active license again from the current keys.
            if (hasError || change) {
                releaseLicense();
                versionCache.promoteDbVersion();
            }
        }
        // Only an online validation failure makes this false; decode failures and missing products
        // do not.
        return !hasError;
    }

    private boolean validateOnline(@Nonnull String licenseKey, @Nonnull License license) {
        final AddRemoveLicenseVerificationResult addRemoveLicenseVerificationResult = ContextHelper.get().beanForType(OnlineLicenseValidationService.class).validateLicense(licenseKey, license);
        // The service is called for every license, but its answer counts only when the license's
        // validate-online flag is true; a null or false flag means accepted.
        if (license.getValidateOnline() != null && license.getValidateOnline()) {
            if (addRemoveLicenseVerificationResult.isValid()) {
                return true;
            } else {
                detailLog.error("Unable to validate license. {}", addRemoveLicenseVerificationResult.showMassage());
                return false;
            }
        }
        return true;
    }

    /**
     * Force the license cache to be reloaded.
     */
    public void resetCache() {
        versionCache.promoteDbVersion();
    }

    protected String getActiveLicenseKey() {
        return versionCache.get().activeLicenseKey;
    }

    /**
     * Return the artifactory product part of the license result
     */
    protected Product getProduct(String licenseKey) {
        // validProducts is keyed by license key, so this returns the product decoded from that
        // exact key, or null.
        return versionCache.get().validProducts == null ? null : versionCache.get().validProducts.get(licenseKey);
    }

    /**
     * @return this provider typed set of Artifactory licenses installed
     */
    Set<String> getArtifactoryLicenses() {
        return licensePool.getArtifactoryLicenses();
    }

    /**
     * Will construct a descriptor of the Artifactory license.
     */
    protected String getLicenseDescriptor(String licenseKey) {
        Product artifactoryProduct = getProduct(licenseKey);
        try {
            // Returns null when the key has no cached product, or when building the descriptor
            // throws LicenseException.
            return artifactoryProduct != null ? new org.jalrenor.license.multiplatform.a().a(licenseKey, new Product(artifactoryProduct)) : null;
        } catch (LicenseException e) {
            return null;
        }
    }

    protected boolean hasArtifactoryProduct() {
        LicenseVersioningCache versionCache = this.versionCache.get();
        if (versionCache.validProducts != null && versionCache.validProducts.containsKey("artifactory")) {
            return true;
        }
        return false;
    }

    boolean isProductExpired(String licenseKey) {
        Product product = versionCache.get().validProducts.get(licenseKey);
        // True only when the key has a cached product whose expiry is already before the current
        // time.
        if (product != null && product.getExpires().before(new Date())) {
            return true;
        }
        return false;
    }

    boolean isExpired(Product product) {
        if (product != null && product.getExpires().before(new Date())) {
                return true;
        }
        return false;
    }

    void applyValidPredicate(QuadPredicate<String, Product, Product, String> predicate, LicenseOperationStatus status) {
        // The predicate stays on the provider and is reused by every later rebuild; it has to be
        // set before promoting so that this rebuild runs it.
        cacheProvider.setAvailableValidLicensePredicate(predicate);
        versionCache.promoteDbVersion();
        // Copies the per-key activation outcomes from the rebuilt snapshot into the caller's
        // status object.
        status.merge(versionCache.get().operationStatus);
    }

    void addArtifactoryLicenses(Set<String> licenseKeys) throws ArtifactoryLicenseException {
        // The pool is written first; if that throws, neither knownLicenses nor the invalid set
        // changes.
        licensePool.addArtifactoryLicenses(licenseKeys);
        licenseKeys.forEach(licenseKey -> {
            cacheProvider.removeInvalidLicense(licenseKey);
            // Added keys count as known, so refreshLicenses will not validate them online.
            knownLicenses.add(licenseKey);
        });
        versionCache.promoteDbVersion();
    }

    void removeArtifactoryLicenses(Set<String> licenseKeys) throws ArtifactoryLicenseException {
        licensePool.removeArtifactoryLicenses(licenseKeys);
        licenseKeys.forEach(licenseKey -> {
            cacheProvider.removeInvalidLicense(licenseKey);
            knownLicenses.remove(licenseKey);
        });
        versionCache.promoteDbVersion();
    }

    public boolean isPartnerLicense() {
        // True only when the property names a path that exists on disk; a blank or missing
        // property gives false.
        String vmwareLicense = ArtifactoryHome.get().getArtifactoryProperties().getProperty("artifactory.vmware.license", null);
        File vmwareLicenseFile = StringUtils.isBlank(vmwareLicense) ? null : new File(vmwareLicense);
        if(vmwareLicenseFile != null && vmwareLicenseFile.exists()){
            return true;
        }
        return false;
    }

    public Map<String, Product> getArtifactoryProducts() {
        // Rebuilds when no active products are cached or the pool reports a change; the result can
        // still be null if no key was activated.
        if (versionCache.get().products == null || licensePool.hasChange()) {
            versionCache.promoteDbVersion();
        }
        return versionCache.get().products;
    }

    String getLicenseHash(String licenseKey) {
        // A blank key and a key with no cached hash both get the same fixed fallback string.
        if (StringUtils.isBlank(licenseKey)) {
            detailLog.trace("License key is blank");
            return "da39a3ee5e6b4b0d3255bfef95601890afd80709";
        }
        if (licensePool.hasChange()) {
            versionCache.promoteDbVersion();
        }
        String hash = versionCache.get().licenseHashes.get(licenseKey);
        if (StringUtils.isBlank(hash)) {
            detailLog.trace("License has is blank");
            return "da39a3ee5e6b4b0d3255bfef95601890afd80709";
        }
        return hash;
    }

    public void releaseLicense() {
        // Clearing the active key and products first means the next snapshot has no active product
        // to hand to the predicate.
        cacheProvider.resetActiveLicense();
        versionCache.promoteDbVersion();
    }
}
