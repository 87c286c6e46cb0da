/*
 * Holds the active license and the products loaded from it, on top of a pool chosen at
 * construction: the cluster pool when HA is configured, the standalone pool otherwise. Pool keys
 * are loaded into one map from key to "artifactory" product and another from key to hash. Both
 * maps are rebuilt lazily and whenever the pool reports a change. activateLicense tries candidate
 * keys, latest expiry first, and the first one checkLicense loads becomes current in
 * loadedProducts and licenseKey; a partner license from the pool is the fallback for each failed
 * key. getLicenseHash answers for a key and clears the active license when that key is no longer
 * known.
 */
package org.talleto.addon;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.exception.LicenseOperationException;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.addon.license.VerificationResult;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.util.CollectionUtils;
import org.jalrenor.license.api.LicenseManager;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.multiplatform.JFrogLicenseManager;
import org.jalrenor.license.util.ObfuscatedString;
import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for providing access to the loaded product license
 */
public class LicenseProvider {
    /**
     * Outcome of one load attempt; the message is used only for logging.
     */
    private enum LicenseStatus {
        ok("Successfully load License"),
        notExist("Fail to load license. Reason: License file does not exist"),
        notValid("Fail to load license. Reason: License found but it is invalid");

        private String message;

        LicenseStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(LicenseProvider.class);
    private static final Logger debugLog = LoggerFactory.getLogger(
            new ObfuscatedString(new long[] {2731559786009819271L, -1294798864979958372L, 493539018728922049L,
                    -7676131744833282422L, 5840148757141871421L, -9166198372908531643L})
                    .toString());
    /**
     * Key of the active license, null before a load or after releaseLicense; after a partner load
     * it holds the partner hash property, not a real key.
     */
    private String licenseKey;
    private ArtifactoryLicensePool licensePool;
    /**
     * Products of the active license by product name. A load whose result lacks "artifactory"
     * still leaves this map and licenseKey set to that attempt.
     */
    private Map<String, Product> loadedProducts;
    /**
     * Every pool key that both loaded and hashed, keyed by its formatted text; null until the
     * first reload.
     */
    private Map<String, Product> artifactoryProducts;
    /**
     * The same keys mapped to their hash, always rebuilt together with artifactoryProducts.
     */
    private Map<String, String> licenseHashes;

    LicenseProvider() {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        // The pool type is fixed here, so a later change to the HA setting is not picked up by
        // this instance.
        licensePool =
                artifactoryHome.isHaConfigured() ? new ClusterLicensePool(artifactoryHome) :
                        new StandaloneLicensePool(artifactoryHome);
    }

    protected String getCurrentLicenseKey() {
        return licenseKey;
    }

    /**
     * Get current load license product details.
     *
     * @param productName - The product name.
     * @return Product model instance, or null if no license is loaded
     */
    protected Product getProduct(String productName) {
        return loadedProducts != null ? loadedProducts.get(productName) : null;
    }

    Set<String> getArtifactoryLicenses() {
        return licensePool.getArtifactoryLicenses();
    }

    /**
     * Checks whether the given license is valid and accordingly keeps it or replaces with an existing one (if valid).
     *
     * @param licKey A license to verify in the commercial public key format
     * @return The resulting load status
     */
    protected LicenseStatus checkLicense(String licKey) {
        // Fields may already be overwritten by the failed attempt before the partner fallback
        // runs.
        LicenseStatus checkStatus = loadLicense(licKey);
        //If the license is okay return ok
        if (LicenseStatus.ok == checkStatus) {
            return checkStatus;
        }
        checkStatus = loadPartnerLicense();
        if (LicenseStatus.ok == checkStatus) {
            return checkStatus;
        }
        // When both attempts fail, the status and message come from the partner attempt: notExist
        // if there is no partner text, notValid if parsing failed.
        log.warn(checkStatus.getMessage());
        debugLog.debug(checkStatus.getMessage());
        return checkStatus;
    }

    protected String getLicenseForProduct(String productName) {
        Product product = getProduct(productName);
        try {
            // A copy of the product is passed; a missing product or a LicenseException both give
            // null.
            return product != null ? new JFrogLicenseManager().licenseForProduct(productName, new Product(product)) : null;
        } catch (LicenseException e) {
            return null;
        }
    }

    private LicenseStatus loadLicense(String licenseKey)  {
        try {
            if (StringUtils.isNotBlank(licenseKey)) {
                LicenseManager manager = new LicenseManager();
                // If load throws, the fields keep their earlier values and the catch below returns
                // notValid.
                loadedProducts = manager.load(licenseKey);

                this.licenseKey = licenseKey;
                if (!isLicenseValid()) {
                    log.warn("License key is invalid");
                    return LicenseStatus.notValid;
                }
                // Expiry does not make the status fail; an expired license still returns ok and is
                // only logged.
                if (isArtifactoryExpired()) {
                    //An expired license is kept, only its expiry is logged
                    SimpleDateFormat sdf = new SimpleDateFormat("E MMM d k:m:s z yyyy", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    log.info("License has expired on {}",
                            sdf.format(loadedProducts.get("artifactory").getExpires()));
                }
            } else {
                return LicenseStatus.notValid;
            }
        } catch (Exception e) {
            log.debug("License '{}' is invalid", licenseKey);
            debugLog.debug("License '{}' is invalid", licenseKey, e);
            return LicenseStatus.notValid;
        }

        return LicenseStatus.ok;
    }

    private LicenseStatus loadPartnerLicense()  {
        try {
            // The standalone pool reads a configured partner file or else its main license file;
            // the cluster pool returns null, which leads to notExist.
            String partnerLicenses = licensePool.getPartnerLicenses();
            if (StringUtils.isNotBlank(partnerLicenses)) {
                Properties properties = new Properties();
                try (InputStream in = new ByteArrayInputStream(partnerLicenses.getBytes())) {
                    properties.load(in);

                    String licenseType = properties.getProperty("vmware.codestream.product.type");
                    String expiryDate = properties.getProperty("vmware.codestream.product.expirydate");
                    String creationDate = properties.getProperty("vmware.codestream.product.creationdate");
                    String licenseKey = properties.getProperty("vmware.license.hash");

                    // "free" in any case, ignoring surrounding spaces, gives TRIAL with a fixed
                    // owner name; any other value gives COMMERCIAL with the type text itself as
                    // owner.
                    Product.Type type =
                            "free".equalsIgnoreCase(licenseType.trim()) ? Product.Type.TRIAL :
                                    Product.Type.COMMERCIAL;

                    // An unparsable expiry becomes a far-future date, while an unparsable creation
                    // date throws and ends as notValid.
                    DateTime expiry = parseExpiryDate(expiryDate);
                    DateTime created = parseCreationDate(creationDate);

                    String owner = Product.Type.COMMERCIAL.equals(type) ? licenseType : "VMware";
                    Product product = new Product();
                    product.setOwner(owner);
                    product.setValidFrom(created.toDate());
                    product.setExpires(expiry.toDate());
                    product.setType(type);

                    // The partner product replaces every loaded product, and licenseKey becomes
                    // the hash property value.
                    this.loadedProducts = new HashMap<>();
                    this.loadedProducts.put("artifactory", product);
                    this.licenseKey = licenseKey;
                    return LicenseStatus.ok;
                }
            } else {
                return LicenseStatus.notExist;
            }
        } catch (Exception e) {
            log.debug("License is invalid");
            debugLog.debug("License is invalid", e);
            return LicenseStatus.notValid;
        }
    }

    private DateTime parseExpiryDate(String expiryDate) {
        try {
            return DateTime.parse(expiryDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            return new DateTime().plus(Years.years(100));
        }

    }

    private DateTime parseCreationDate(String creationDate) {
        return DateTime.parse(creationDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
    }

    /**
     * Returns true if the license is valid (But might be expired)
     */
    protected boolean isLicenseValid() {
        // Only the presence of an "artifactory" entry is checked; expiry is handled separately.
        if (loadedProducts == null || !loadedProducts.containsKey("artifactory")) {
            return false;
        }

        return true;
    }

    /**
     * Checks if the Artifactory product is expired
     */
    private boolean isArtifactoryExpired() {
        return isProductExpired("artifactory");
    }

    /**
     * Check if a product is expired.
     */
    boolean isProductExpired(String productName) {
        // Requires loadedProducts to be non-null; loadLicense ensures this by calling
        // isLicenseValid first. Expired means the expiry is strictly before now.
        Product product = loadedProducts.get(productName);
        return (product != null && product.getExpires().before(new Date()));
    }

    boolean isExpired(Product product) {
        return (product != null && product.getExpires().before(new Date()));
    }

    /**
     * Loads without touching provider state; returns null on LicenseException or when there is no
     * "artifactory" entry.
     */
    protected Product loadProduct(String licKey) {
        try {
            LicenseManager manager = new LicenseManager();
            Map<String, Product> artifactoryLicense = manager.load(licKey);
            return artifactoryLicense.get("artifactory");
        } catch (LicenseException e) {
            log.error(e.getMessage());
            debugLog.debug(e.getMessage(), e);
            return null;
        }
    }

    private String hashLicenseKey(String licKey) {
        try {
            LicenseManager manager = new LicenseManager();
            // Any failure gives null, and reloadLicenses then leaves the key out of both maps.
            return manager.licenseKeyHash(licKey);
        } catch (Exception e) {
            log.error(e.getMessage());
            debugLog.debug(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @param primaryLicenseResolution Defines key for license priority to be activated. Used mainly in UI and upon
     *                                 adding new license when shift from standalone to HA
     * @param activationStatus         Contains all of the license key's with its status
     */
    void activateLicense(Predicate<String> primaryLicenseResolution, LicenseOperationStatus activationStatus) {
        // With no loadable pool keys, activationStatus and the current license are left untouched.
        if (!CollectionUtils.notNullOrEmpty(getArtifactoryProducts().keySet())) {
            return;
        }
        List<LicenseHolder> artifactoryKeyCandidates = getLicenseHolders(primaryLicenseResolution);

        for (LicenseHolder licenseHolder : artifactoryKeyCandidates) {
            LicenseStatus status = checkLicense(licenseHolder.getLicenseKey());
            debugLog.debug("{} activation status is: {} with license: {}", ContextHelper.get().getServerId(),
                    status.getMessage(), licenseHolder.getLicenseKey());

            // On success, earlier invalidKey entries are cleared so the status lists only the
            // winning key; if every key fails, each is recorded as invalidKey and the fields hold
            // whatever the last attempt left.
            if (status.equals(LicenseStatus.ok)) {
                activationStatus.getLicenseActivationResult().clear();
                activationStatus.putLicenseActivationStatus(licenseHolder.getLicenseKey(), VerificationResult.valid);
                return;
            }
            activationStatus.putLicenseActivationStatus(licenseHolder.getLicenseKey(), VerificationResult.invalidKey);
        }
    }

    private List<LicenseHolder> getLicenseHolders(Predicate<String> primaryLicenseResolution) {
        Map<String, Product> artifactoryKeyCandidatesEntries;
        // HA uses every loaded key as a candidate; otherwise only the map's first entry is used,
        // and the standalone pool stores one key at most.
        if (ArtifactoryHome.get().isHaConfigured()) {
            artifactoryKeyCandidatesEntries = getArtifactoryProducts();
        } else {
            // next() would throw on an empty map; activateLicense returns before this point in
            // that case.
            Map.Entry<String, Product> entry = getArtifactoryProducts().entrySet().iterator().next();
            artifactoryKeyCandidatesEntries = Maps.newHashMap();
            artifactoryKeyCandidatesEntries.put(entry.getKey(), entry.getValue());
        }

        return artifactoryKeyCandidatesEntries.entrySet().stream()
                .filter(stringProductEntry -> primaryLicenseResolution.test(stringProductEntry.getKey()))
                .map(productEntry -> new LicenseHolder(productEntry.getKey(), productEntry.getValue()))
                .sorted(Comparator.comparingLong(LicenseHolder::getExpiry).reversed())
                .collect(Collectors.toList());
    }

    void addLicenses(Set<String> licenses) throws LicenseOperationException {
        licensePool.addArtifactoryLicenses(licenses);
        // Reloading at once makes the maps reflect the write without waiting for the hasChange
        // throttle.
        reloadLicenses();
    }

    void removeLicenses(Set<String> licenses) throws LicenseOperationException {
        licensePool.removeArtifactoryLicenses(licenses);
        reloadLicenses();
    }

    public boolean isPartnerLicense() {
        String partnerLicenseLocation =
                ArtifactoryHome.get().getArtifactoryProperties().getProperty("artifactory.vmware.license", null);
        File partnerLicenseFile = StringUtils.isBlank(partnerLicenseLocation) ?
                null : new File(partnerLicenseLocation);
        // True only when the property names a path and that file exists.
        if (partnerLicenseFile != null && partnerLicenseFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the Artifactory products by license key, loading them lazily and reloading them when the pool changed.
     */
    public Map<String, Product> getArtifactoryProducts() {
        // The pool throttles hasChange to one file check every two seconds, so an external change
        // can take that long to be seen.
        if (artifactoryProducts == null || licensePool.hasChange()) {
            reloadLicenses();
        }
        return artifactoryProducts;
    }

    void reloadLicenses() {
        Set<String> licenses = getArtifactoryLicenses();
        HashMap<String, String> hashes = Maps.newHashMap();
        HashMap<String, Product> products = Maps.newHashMap();
        // Keys that fail to load or hash are left out of both maps, so the two maps always share
        // the same key set.
        licenses.stream().filter(Objects::nonNull).forEach(licKey -> {
            Product product = loadProduct(licKey);
            String hash = hashLicenseKey(licKey);
            if (product != null && hash != null) {
                hashes.put(licKey, hash);
                products.put(licKey, product);
            }
        });
        // The new maps replace the old ones only after they are fully built.
        artifactoryProducts = products;
        licenseHashes = hashes;
    }

    String getLicenseHash(String licKey) {
        if (licenseHashes == null || licensePool.hasChange()) {
            reloadLicenses();
        }
        // reload if current license was not found
        if (licenseHashes.get(licKey) == null) {
            reloadLicenses();
        }

        String licenseHash = licenseHashes.get(licKey);
        if (StringUtils.isBlank(licenseHash)) {
            debugLog.trace("No entry exists for current loaded license, reloading license...");
            // The active license is cleared, but the pool maps are kept, so a later activation can
            // load a key again.
            releaseLicense();
            return "da39a3ee5e6b4b0d3255bfef95601890afd80709"; // = SHA1 digest of empty string (no license)
        }
        // Also returns the constant when licKey is blank but still has a hash entry.
        return StringUtils.isBlank(licKey) ? "da39a3ee5e6b4b0d3255bfef95601890afd80709" : licenseHash;
    }

    public void releaseLicense() {
        this.loadedProducts = null;
        this.licenseKey = null;
    }
}
