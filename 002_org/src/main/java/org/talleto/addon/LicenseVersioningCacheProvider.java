/*
 * Builds license snapshots for a versioning cache. Each call() rereads the pool and decodes every
 * non-blank key. It keeps the hash and product of each key that carries the product entry and is
 * not marked invalid, and, when a predicate has been set, picks an active license from those keys.
 * The decoded maps are rebuilt on every call, while the active key, its product map, the
 * invalid-key set and the predicate persist between calls and change only through the methods
 * here. Activation tries candidates from the latest expiry down and falls back to a partner
 * license read from the pool when a key cannot be activated.
 */
package org.talleto.addon;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.addon.license.VerificationResult;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.util.CollectionUtils;
import org.jalrenor.license.api.License;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.api.LicenseVerifier;
import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the Artifactory license keys from the license pool, caches their metadata and products, and
 * activates the best matching key.
 */
public class LicenseVersioningCacheProvider<T extends LicenseVersioningCache> implements Callable<T> {
    private static final Logger log = LoggerFactory.getLogger(LicenseVersioningCacheProvider.class);
    private static final Logger detailLog = LoggerFactory.getLogger(new org.jalrenor.license.provider.PackedString(new long[]{3089947605630271767L,
            708205850370364389L, -6799074905180137883L, 1424457329039380190L, -4512842673945413409L,
            -160747150888307796L, -4195452925321994475L}).toString());

    /**
     * Product map of the currently active license, or one built from the partner license; it is
     * kept across calls until resetActiveLicense.
     */
    private Map<String, Product> products;
    /**
     * Holds either a license key or the hash taken from the partner license text.
     */
    private String activeLicenseKey;
    /**
     * Maps a license key to its computed hash; used as the prefix of the code passed to the
     * predicate.
     */
    private Map<String, String> licenseMetadata = Maps.newHashMap();
    /**
     * Maps a license key to its decoded product, for keys that passed the checks in call().
     */
    private Map<String, Product> validProducts = Maps.newHashMap();
    private ArtifactoryLicensePool licensePool;
    private QuadPredicate<String, Product, Product, String> validPredicate;
    private LicenseVerifier licenseDecoder = new LicenseVerifier();
    /**
     * Keys the caller reported as failing online validation; call() leaves them out of
     * licenseMetadata and validProducts.
     */
    private Set<String> invalidLicenses = Sets.newHashSet();

    /**
     * @param licensePool a typed keys store
     */
    public LicenseVersioningCacheProvider(ArtifactoryLicensePool licensePool) {
        this.licensePool = licensePool;
    }

    public void addInvalidLicense(String licenseKey) {
        invalidLicenses.add(licenseKey);
    }

    public void removeInvalidLicense(String licenseKey) {
        invalidLicenses.remove(licenseKey);
    }

    @Override
    public T call() throws Exception {
        LicenseOperationStatus status = new LicenseOperationStatus();
        Set<String> keys = licensePool.getArtifactoryLicenses();
        // Fresh maps on every call, so keys removed from the pool disappear from the snapshot; the
        // active key and products are not reset here.
        licenseMetadata = Maps.newHashMap();
        validProducts = Maps.newHashMap();

        keys.stream().filter(StringUtils::isNotBlank)
                .forEach(licenseKey -> {
                    License license = LicenseManagerHelper.loadLicenseSafely(licenseKey, licenseDecoder);
                    if (license != null) {
                        Product artifactoryProduct = license.getProducts().get("artifactory");
                        String licenseCode = getLicenseMetadata(licenseKey);
                        // A key whose hash cannot be computed is dropped even if it decodes.
                        if ((artifactoryProduct != null) && (licenseCode != null)) {
                            if (!invalidLicenses.contains(licenseKey)) {
                                log.trace("Caching license metadata: {}, {}", artifactoryProduct.getId(), licenseCode);
                                licenseMetadata.put(licenseKey, licenseCode);
                                validProducts.put(licenseKey, artifactoryProduct);
                            } else {
                                detailLog.debug("Unable to load license. License cannot be validated.");
                            }
                        }
                    }
                });

        if (validPredicate != null) {
            applyValidPredicate(validPredicate, status);
        }
        // The maps are passed as they are; in the non-HA case applyValidPredicate may have
        // replaced validProducts with a one-entry map.
        return (T) new LicenseVersioningCache(licenseMetadata, validProducts, activeLicenseKey, products, status);
    }

    /**
     * Sets the Quad predicate
     *
     * @param validPredicate predicate filter to be applied
     */
    public void setAvailableValidLicensePredicate(QuadPredicate<String, Product, Product, String> validPredicate) {
        this.validPredicate = validPredicate;
    }

    private String getLicenseMetadata(String licenseKey) {
        try {
            // Any exception gives null, which makes call() skip the key.
            return new LicenseVerifier().computeLicenseHash(licenseKey);
        } catch (Exception e) {
            log.error(e.getMessage());
            detailLog.debug(e.getMessage(), e);
            return null;
        }
    }

    private boolean validateOnline(@Nonnull String licenseKey, @Nonnull License license) {
        final AddRemoveLicenseVerificationResult addRemoveLicenseVerificationResult = ContextHelper.get().beanForType(OnlineLicenseValidationService.class).validateLicense(licenseKey, license);
        if (license.getValidateOnline() != null && license.getValidateOnline()) {
            return addRemoveLicenseVerificationResult.isValid();
        }
        return true;
    }

    /**
     * Will use the predicate that passes all product licenses found in the pool and tries to activate the one
     * that passes to the next part.
     *
     * @param applyValidPredicate the predicate filter to be applied. It receives the license key, its product,
     *                            the active product and the license code
     * @param status              the operation status in which the activation result of each tried key is stored
     */
    void applyValidPredicate(QuadPredicate<String, Product, Product, String> applyValidPredicate, LicenseOperationStatus status) {
        String tempActiveLicenseKey;
        // With no valid products nothing is tried and status stays empty, so any earlier active
        // key stays in place.
        if (CollectionUtils.notNullOrEmpty(validProducts.keySet())) {
            List<LicenseHolder> candidateHolders = getCandidateHolders(applyValidPredicate);
            for (LicenseHolder candidate : candidateHolders) {
                tempActiveLicenseKey = candidate.getLicenseKey();
                // checkLicenseStatus can succeed through the partner license; the candidate is
                // then recorded as valid even though activeLicenseKey holds the partner hash.
                LicenseStatus licenseStatus = checkLicenseStatus(tempActiveLicenseKey);
                detailLog.debug("{} activation status is: {} with license: {}", ContextHelper.get().getServerId(),
                        licenseStatus.getMessage(), tempActiveLicenseKey);

                // Example: key A expires later and fails, then key B succeeds, so A's invalidKey
                // entry is cleared and status holds only B as valid; if every candidate fails,
                // each one is listed as invalidKey.
                if (licenseStatus.equals(LicenseStatus.ok)) {
                    status.getLicenseActivationResult().clear();
                    status.putLicenseActivationStatus(tempActiveLicenseKey, VerificationResult.valid);
                    break;
                }

                status.putLicenseActivationStatus(tempActiveLicenseKey, VerificationResult.invalidKey);
            }
        }
    }


    private LicenseStatus activateLicenseKey(String licenseKey) {
        try {
            if (StringUtils.isNotBlank(licenseKey)) {
                Map<String, Product> licenseProducts = new LicenseVerifier().readProducts(licenseKey);
                if (licenseProducts != null && licenseProducts.containsKey("artifactory")) {
                    // An expired key still activates; the expiry only produces an info log entry.
                    if (isExpired(licenseProducts)) {
                        // Formats the expiry in UTC with a US locale; the k pattern letter gives
                        // hours running from 1 to 24.
                        SimpleDateFormat sdf = new SimpleDateFormat("E MMM d k:m:s z yyyy", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        log.info("License has expired on {}", sdf.format(licenseProducts.get("artifactory").getExpires()));
                    }
                    // products and activeLicenseKey are replaced only on success, so a failure
                    // keeps the previous active license.
                    products = licenseProducts;
                    activeLicenseKey = licenseKey;
                    return LicenseStatus.ok;
                } else {
                    log.warn("License key is invalid");
                    return LicenseStatus.notValid;
                }
            }
            return LicenseStatus.notValid;
        } catch (Exception e) {
            log.debug("License '{}' is invalid", licenseKey);
            detailLog.debug("License '{}' is invalid", licenseKey, e);
            return LicenseStatus.notValid;
        }
    }

    boolean isExpired(Map<String, Product> productLicense) {
        // Only the product under the fixed name is checked; any other product in the map is
        // ignored.
        Product product = productLicense.get("artifactory");
        if (product != null && product.getExpires().before(new Date())) {
            return true;
        }
        return false;
    }

    private LicenseStatus activatePartnerLicense() {
        try {
            String vmwareLicense = licensePool.getPartnerLicenses();
            // Blank or missing partner text gives notExist, which checkLicenseStatus logs and
            // returns.
            if (StringUtils.isNotBlank(vmwareLicense)) {
                Properties configProperties = new Properties();
                try (InputStream in = new ByteArrayInputStream(vmwareLicense.getBytes())) {
                    configProperties.load(in);
                }

                String productType = configProperties.getProperty("vmware.codestream.product.type");
                String expiryDate = configProperties.getProperty("vmware.codestream.product.expirydate");
                String creationDate = configProperties.getProperty("vmware.codestream.product.creationdate");
                String fileLicenseHash = configProperties.getProperty("vmware.license.hash");

                // A missing type property throws at trim and ends up as notValid; only "free" (in
                // any case, after trimming) gives TRIAL, and any other value gives COMMERCIAL.
                Product.Type type = "free".equalsIgnoreCase(productType.trim()) ? Product.Type.TRIAL : Product.Type.COMMERCIAL;

                DateTime exp = parseExpiryDate(expiryDate);
                DateTime cr = parseCreationDate(creationDate);

                // A commercial partner license uses the type text itself as owner; a trial gets a
                // fixed owner name.
                String owner = Product.Type.COMMERCIAL.equals(type) ? productType : "VMware";

                Product vmware = new Product();
                vmware.setOwner(owner);
                vmware.setValidFrom(cr.toDate());
                vmware.setExpires(exp.toDate());
                vmware.setType(type);
                products = new HashMap<>();
                products.put("artifactory", vmware);
                // The hash property from the partner text becomes the active key, and it may be
                // null.
                activeLicenseKey = fileLicenseHash;

                return LicenseStatus.ok;
            } else {
                return LicenseStatus.notExist;
            }
        } catch (Exception e) {
            log.debug("License is invalid");
            detailLog.debug("License is invalid", e);
            return LicenseStatus.notValid;
        }
    }

    /**
     * A missing or malformed expiry never fails; it becomes one hundred years from now.
     */
    private DateTime parseExpiryDate(String expiryDate) {
        try {
            return DateTime.parse(expiryDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            return new DateTime().plus(Years.years(100));
        }
    }

    /**
     * Unlike the expiry, a bad or missing creation date throws, and activatePartnerLicense turns
     * that into notValid.
     */
    private DateTime parseCreationDate(String creationDate) {
        return DateTime.parse(creationDate, DateTimeFormat.forPattern("yyyy-MM-dd"));
    }

    private List<LicenseHolder> getCandidateHolders(QuadPredicate<String, Product, Product, String> applyValidPredicate) {
        // Without HA only one key is considered: whichever entry the hash map's iterator yields
        // first, which need not be the first one added. The field itself is replaced, so the
        // snapshot also holds only that key.
        if (!ArtifactoryHome.get().isHaConfigured()) {
            //In case of non-HC no need to iterate all keys avail in the pool, and will create our structure from the first available key only.
            Map.Entry<String, Product> next = validProducts.entrySet().iterator().next();
            validProducts = Maps.newHashMap();
            validProducts.put(next.getKey(), next.getValue());
        }

        // Null when nothing is active, for example after resetActiveLicense; the predicate then
        // receives null.
        Product activeArtifactoryProduct = products != null ? products.get("artifactory") : null;
        // Each entry is tested with its key, its product, the active product and its license code;
        // the entries that pass are ordered by LicenseHolder.getExpiry, largest first.
        return validProducts.entrySet().stream()
                .filter(keyProduct -> applyValidPredicate.test(keyProduct.getKey(), keyProduct.getValue(),
                        activeArtifactoryProduct, buildLicenseCode(keyProduct.getKey(), keyProduct.getValue())))
                .map(keyProduct -> new LicenseHolder(keyProduct.getKey(), keyProduct.getValue()))
                .sorted(Comparator.comparingLong(LicenseHolder::getExpiry).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Will build a License code from the cached license metadata followed by a digit for the product type
     *
     * @param key     this raw license key
     * @param product the Artifactory product type
     * @return the license metadata of this key with the product type digit appended
     */
    private String buildLicenseCode(String key, Product product) {
        // call() always puts a key into licenseMetadata and validProducts together, so every
        // candidate key has metadata here.
        String codeMetadata = licenseMetadata.get(key);
        StringBuilder licenseCode = new StringBuilder(codeMetadata);

        // Example: metadata "abc" with a COMMERCIAL product gives "abc2"; a null product counts as
        // OSS and gives "abc0"; a type outside these four appends nothing.
        Product.Type type = product != null ? product.getType() : Product.Type.OSS;

        if (Product.Type.OSS.equals(type)) {
            licenseCode.append("0");
        } else if (Product.Type.TRIAL.equals(type)) {
            licenseCode.append("1");
        } else if (Product.Type.COMMERCIAL.equals(type)) {
            licenseCode.append("2");
        } else if (Product.Type.ENTERPRISE.equals(type)) {
            licenseCode.append("3");
        }
        return licenseCode.toString();
    }

    private LicenseStatus checkLicenseStatus(String licenseKey) {
        // The partner license is tried only when the key itself fails, and its status, ok or not,
        // is then what gets returned.
        LicenseStatus status = activateLicenseKey(licenseKey);
        if (LicenseStatus.ok == status) {
            return status;
        }
        LicenseStatus partnerStatus = activatePartnerLicense();
        if (LicenseStatus.ok == partnerStatus) {
            return partnerStatus;
        }
        log.warn(partnerStatus.getMessage());
        detailLog.debug(partnerStatus.getMessage());
        return partnerStatus;
    }

    public void resetActiveLicense() {
        // After this, candidates are compared against no active product, and a failed activation
        // leaves nothing active.
        activeLicenseKey = null;
        products = null;
    }
}
