/*
 * Manages license state and add-on availability for the running server, and is registered as the
 * primary Spring bean for both manager interfaces. It reads installed licenses through a
 * LicenseProvider and derives a key hash whose last character encodes the license type. That hash
 * is compared with the hashes that other cluster members record through the servers service.
 * Adding licenses verifies, inserts and propagates them; activation then applies a predicate that
 * checks duplicates, versions, converting state and running mode before marking add-ons active.
 * The same license state drives add-on bean selection, lockdown, response interception, Xray
 * eligibility and HTML footer messages, and init must have run before any method that touches the
 * context, home or add-on infos.
 */
package org.talleto.addon;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import javax.validation.constraints.NotNull;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.FooterMessage.FooterMessageVisibility;
import org.talleto.addon.exception.ArtifactoryLicenseException;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.addon.license.ArtifactoryBaseLicenseDetails;
import org.talleto.addon.license.ArtifactoryHaLicenseDetails;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.addon.license.VerificationResult;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.spring.LicenseEventListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.model.ArtifactoryServerRole;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.util.CollectionUtils;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.license.api.LicenseVerifier;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.provider.PackedString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class AddonsManagerImpl implements AddonsManager, AddonsWebManager {
    private static final Logger logger = LoggerFactory.getLogger(AddonsManagerImpl.class);
    /**
     * Second logger, used for license activation, release and insertion traces; its name is
     * produced at class load from a packed value instead of a string literal.
     */
    private static final Logger licenseLogger = LoggerFactory.getLogger(new PackedString(new long[]{2731559786009819271L,
            -1294798864979958372L, 493539018728922049L, -7676131744833282422L, 5840148757141871421L,
            -9166198372908531643L}).toString());
    /**
     * Lower bound used by isExpiryValid: a license counts as valid only when its expiry time is
     * later than this seed.
     */
    private static final long licenseCutoffTime = LicenseSeedHolder.seed;

    /**
     * Prefixes checked by interceptRestResponse with startsWith, so a request type of "npm-remote"
     * matches "npm", and any type beginning with "deb" matches the "deb" entry.
     */
    private static final String[] packageTypes = {"nuget", "npm", "yum", "deb", "docker", "gems", "pypi", "vcs",
            "composer", "conan", "puppet"};
    /**
     * Equals 86,400,000 milliseconds; daysUntilExpiry divides by it with integer division, so
     * partial days are dropped.
     */
    private static final long millisPerDay = 24 * 60 * 60 * 1000;

    /**
     * Set once in init; used for bean lookups, the offline flag, server id and version details.
     */
    private ArtifactoryContext context;
    /**
     * Add-on name to AddonInfo. The map itself is immutable, but its AddonInfo values are mutated
     * in place by activateAddons, updateHaAddonState and getInstalledAddons, so state changes are
     * seen by every later call.
     */
    private ImmutableMap<String, AddonInfo> addonInfos;
    /**
     * Holds the installed and active licenses and their parsed products; nearly every license
     * query in this class goes through it.
     */
    private LicenseProvider licenseProvider = new LicenseProvider();
    /**
     * Used only to normalize raw keys before they are compared or hashed, and to resolve products
     * in filterRemovableLicenses.
     */
    private LicenseVerifier licenseKeyHelper = new LicenseVerifier();

    @Autowired
    private ArtifactoryServersCommonService serversService;
    /**
     * Cached copy of the home taken in init; getArtifactoryRunningMode reads this field, while
     * most other methods call ArtifactoryHome.get() directly.
     */
    private ArtifactoryHome home;

    /**
     * Spring calls this autowired method with the application context; the cast assumes that
     * context is an ArtifactoryContext and throws ClassCastException otherwise.
     */
    @Autowired
    private void init(ApplicationContext applicationContext) throws BeansException {
        context = (ArtifactoryContext) applicationContext;
        home = ((ArtifactoryContext) applicationContext).getArtifactoryHome();
        addonInfos = context.getConfigPaths().getInstalledAddonPaths();
    }

    /**
     * @return Returns the active license key
     */
    @Override
    public String getLicenseKey() {
        return licenseProvider.getActiveLicenseKey();
    }

    @Override
    public String getLicensePerProduct(String productName) {
        return licenseProvider.getLicenseDescriptor(productName);
    }

    @Override
    public Date getLicenseValidUntil() {
        // Returns null when no "artifactory" product is installed, rather than throwing.
        Product artifactoryProduct = licenseProvider.getProduct("artifactory");
        if (artifactoryProduct != null) {
            return artifactoryProduct.getExpires();
        }
        return null;
    }

    @Override
    public String getLicenseKeyHash() {
        // Hashes the currently active key together with the type of the active "artifactory"
        // product; with no product the suffix is "0".
        return computeLicenseKeyHash(licenseProvider.getActiveLicenseKey(), licenseProvider.getProduct("artifactory"));
    }

    /**
     * Appends a one-character type marker to the provider's hash of the key. A null product is
     * treated as OSS. For example, a COMMERCIAL product whose key hashes to H yields "H2", and a
     * type outside the four handled values gets no suffix at all.
     */
    private String computeLicenseKeyHash(String licenseKey, Product product) {
        // A null or whitespace-only key is replaced by the empty string, so getLicenseHash always
        // receives a non-null key.
        if (StringUtils.isBlank(licenseKey)) {
            // in the case of no license installed the server should have the default SHA
            licenseKey = "";
        }

        /*
         * Pro HA: use the last character to identify product type.
         * 3 - Enterprise
         * 2 - Pro
         * 1 - Trial -HA
         * 0 - Open source
         */
        StringBuilder sb = new StringBuilder(licenseProvider.getLicenseHash(licenseKey));
        Product.Type type;
        if (product != null) {
            type = product.getType();
        } else {
            type = Product.Type.OSS;
        }
        if (Product.Type.OSS.equals(type)) {
            sb.append("0");
        } else if (Product.Type.TRIAL.equals(type)) {
            sb.append("1");
        } else if (Product.Type.COMMERCIAL.equals(type)) {
            sb.append("2");
        } else if (Product.Type.ENTERPRISE.equals(type)) {
            sb.append("3");
        }

        return sb.toString();
    }

    /**
     * True if the key hash ends with the Enterprise ('3') or Trial ('1') type marker.
     */
    public boolean isLicenseKeyHashHAType(String licenseKeyHash) {
        // Only the final character is inspected: "…3" and "…1" give true and "…2" or "…0" give
        // false. An empty string returns false, so Trial hashes count as HA here too.
        boolean isHaLicense = false;
        if (licenseKeyHash.length() > 0) {
            String lastChar = licenseKeyHash.substring(licenseKeyHash.length() - 1, licenseKeyHash.length());
            if ("3".equals(lastChar) || "1".equals(lastChar)) {
                isHaLicense = true;
            }
        }
        return isHaLicense;
    }

    @Override
    public String getProductName() {
        return "Artifactory Pro";
    }

    @Override
    public String getLicenseRequiredMessage(String key) {
        return String.format(
                "Add-ons are currently disabled. To enable add-ons you need to enter your <a href='%s'>License Key</a> first.",
                key);
    }

    @Override
    public void onNoInstalledLicense(boolean invertLogic, NoInstalledLicenseAction action) {
        // The action runs only when no license is installed and invertLogic is false; when
        // invertLogic is true the action never runs, whatever the license state.
        if (!isLicenseInstalled() && !invertLogic) {
            action.act();
        }
    }

    /**
     * Admins and users with MANAGE permission always get true. Anyone else gets true only while no
     * license is installed, so the admin page stays reachable for entering a first license.
     */
    public boolean isAdminPageAccessible() {
        AuthorizationService authorizationService = context.beanForType(AuthorizationService.class);
        if (!authorizationService.isAdmin() && !authorizationService.hasPermission(ArtifactoryPermission.MANAGE)) {
            return !isLicenseInstalled();
        }
        return true;
    }

    @Override
    public List<ArtifactoryHaLicenseDetails> getClusterLicensesDetails() {
        // Products are keyed by raw license key, while members are indexed by their recorded hash;
        // each product's hash is recomputed and looked up to find which node holds it.
        Map<String, Product> productMap = licenseProvider.getArtifactoryProducts();
        Map<String, ArtifactoryServer> licensedToNodes = Maps.newHashMap();
        //get the node that holds the license
        for (ArtifactoryServer server : serversService.getActiveMembers()) {
            // If two active members report the same hash, the later one in iteration order
            // replaces the earlier one in this map.
            licensedToNodes.put(server.getLicenseKeyHash(), server);
        }
        List<ArtifactoryHaLicenseDetails> haLicenseDetails = Lists.newArrayList();
        productMap.entrySet().forEach(entry ->
        {
            final String type = typeDisplayName(entry.getValue());
            // The formatter is created per entry with US locale and UTC, so the displayed day does
            // not depend on the server's default zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String expires = sdf.format(entry.getValue().getExpires());
            final String owner = entry.getValue().getOwner();
            String keyHash = computeLicenseKeyHash(entry.getKey(), entry.getValue());
            ArtifactoryServer serverDetails = licensedToNodes.get(keyHash);
            // When no active member holds this hash, both the node id and the URL fall back to the
            // text "Not in use".
            final String licensedByNodeId = (serverDetails != null) ? serverDetails.getServerId() : "Not in use";
            final String nodeUrl = (serverDetails != null) ? serverDetails.getContextUrl() : "Not in use";
            // Compared against the current clock directly, not through licenseProvider.isExpired,
            // so this flag can differ from the provider's own expiry rule.
            boolean isExpired = entry.getValue().getExpires().before(new Date());
            haLicenseDetails.add(new ArtifactoryHaLicenseDetails(type, expires, owner, keyHash, isExpired, licensedByNodeId, nodeUrl));
        });
        return haLicenseDetails;
    }

    @Override
    public ArtifactoryBaseLicenseDetails getProAndAolLicenseDetails() {
        // Without an "artifactory" product the details are "N/A" with empty expiry and owner. With
        // one, the type display name, a UTC expiry date and the owner name are used, unless the
        // core add-on reports an online instance.
        ArtifactoryBaseLicenseDetails prpDetails;
        Product product = licenseProvider.getProduct("artifactory");
        if (product != null) {
            final String type = typeDisplayName(product);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expires = sdf.format(product.getExpires());
            String owner = getOwnerName();
            CoreAddons coreAddons = addonByType(CoreAddons.class);
            // For an online instance the expiry is replaced by "N/R" and the owner by a fixed
            // label, with " Dedicated" appended when the dedicated-server property is true.
            if (coreAddons.isAol()) {
                // AOL instance - no support for expiration, owner
                expires = "N/R";
                owner = "Artifactory Online";
                if (ArtifactoryHome.get().getArtifactoryProperties().getBooleanProperty(ConstantValues.aolDedicatedServer)) {
                    owner += " Dedicated";
                }
            } //else - trial/pro license
            prpDetails = new ArtifactoryBaseLicenseDetails(type, expires, owner);
        } else {
            prpDetails = new ArtifactoryBaseLicenseDetails("N/A", "", "");
        }
        return prpDetails;
    }

    /**
     * Maps the product type to display text; any type not listed falls back to "N/A".
     */
    private String typeDisplayName(Product product) {
        String type;
        switch (product.getType()) {
            case TRIAL:
                type = "Trial";
                break;
            case COMMERCIAL:
                type = "Commercial";
                break;
            case OSS:
                type = "Open Source";
                break;
            case ENTERPRISE:
                type = "Enterprise";
                break;
            default:
                type = "N/A";
        }
        return type;
    }

    @Override
    public void activateLicense(@Nullable Set<String> existingLicenseKeyHashes, LicenseOperationStatus result,
            boolean notifyListeners, boolean allowExpired) {
        // The member list is read once and the same snapshot is used for every license the
        // predicate checks.
        List<ArtifactoryServer> nodes = serversService.getActiveMembers();
        //1- Need to verify with the other nodes:
        //     a. No duplicates
        //     b. All other nodes are not converting
        //     c. All other nodes have same version
        //     d. The license type is HA
        try {
            // The provider applies canActivateLicense to candidate licenses, passing each key, its
            // product, the currently active product and its hash; the predicate records each
            // license it fully checks into the result's activation map.
            licenseProvider.applyValidPredicate(
                    (s, p1, p2, d) -> canActivateLicense(s, p1, p2, d, nodes, existingLicenseKeyHashes, result, allowExpired), result);
            // Activation side effects run only if at least one recorded activation result is
            // valid; otherwise the method ends without changing add-on state.
            if (result.getLicenseActivationResult().entrySet().stream().anyMatch(r -> r.getValue().isValid())) {
                licenseLogger.trace("License {} was activated for node: {}", licenseProvider.getActiveLicenseKey(), ContextHelper.get().getServerId());
                // allowExpired is passed into activateAddons' isOffline parameter, so when expired
                // licenses are allowed the configuration reload is skipped.
                activateAddons(allowExpired);
                if (notifyListeners) {
                    context.beansForType(LicenseEventListener.class).values().forEach(LicenseEventListener::onLicenseLoaded);
                    // Listeners are told about the loaded license first, and then the HA add-on
                    // updates this server's role.
                    addonByType(HaCommonAddon.class).updateArtifactoryServerRole();
                }
                if (!allowExpired) {
                    // When expired licenses are not allowed, this node's new hash and a timestamp
                    // are written to the servers table; if that update reports false, the license
                    // just taken is released again.
                    if (!serversService.updateArtifactoryLicenseHash(ContextHelper.get().getServerId(), System.currentTimeMillis(), getLicenseKeyHash())) {
                        releaseLicense();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from this flow is stored on the result rather than thrown, so callers
            // must inspect the result to see failures.
            licenseLogger.debug("Failed to activate license", e);
            result.setException(e);
        }
    }

    @Override
    public void resetLicenseCache() {
        licenseProvider.resetCache();
    }

    @Override
    public boolean verifyExistingLicensesOnline(boolean loadProxy) {
        return licenseProvider.refreshLicenses(loadProxy);
    }

    /**
     * Checks whether the given license may be activated on this node and records the
     * verification result in the status.
     *
     * @return True if the license can be activated
     */
    private boolean canActivateLicense(String key, Product product, Product activeProduct, String keyHash, List<ArtifactoryServer> nodes,
            @Nullable Set<String> existingLicenseKeyHashes, LicenseOperationStatus status, boolean allowExpired) {
        // The normalized key is used for verification, but the status entry is keyed by the raw
        // key passed in. A null product is rejected without recording any status.
        String licenseKey = licenseKeyHelper.normalizeLicense(key);
        if (product == null) {
            return false;
        }
        //Check if activation license is aligned with the before activation checklist (mostly related to HA)
        if (ArtifactoryHome.get().isHaConfigured()) {
            // With no existing hashes supplied, a candidate is rejected when the active product
            // expires at or after it. For example, an active license expiring later than the
            // candidate keeps the current one, so only a license that expires later can replace
            // it.
            if ((existingLicenseKeyHashes == null || existingLicenseKeyHashes.size() == 0)
                    && (activeProduct != null && activeProduct.getExpires().getTime() >= product.getExpires().getTime())) {
                return false;
            }
            // Hashes listed in existingLicenseKeyHashes are skipped; filterRemovableLicenses
            // passes the hashes being removed so that this node switches to a different license.
            if (existingLicenseKeyHashes != null && existingLicenseKeyHashes.contains(keyHash)) {
                return false;
            }
            List<String> activeLicenses = nodes.stream().map(ArtifactoryServer::getLicenseKeyHash).collect(Collectors.toList());
            // A hash already recorded by any active member is unavailable. None of the three HA
            // early returns record a status for the key.
            if (activeLicenses.contains(keyHash)) {
                licenseLogger.trace("License {} is not available", keyHash);
                return false;
            }
        }
        //Do the activation basic compatibility checks
        VerificationResult vr = isLicenseCanBeActivated(licenseKey, product, allowExpired, keyHash);
        status.putLicenseActivationStatus(key, vr);
        return vr.isValid();
    }

    @Override
    public void addLicenses(Set<String> licenses, LicenseOperationStatus status, boolean loadProxy) {
        // Order matters: the multi-license check may throw before anything is recorded;
        // verification fills the add/remove statuses that insertion reads; propagation runs last
        // and runs even when no key was valid.
        checkMultiLicenseAllowed(licenses);
        verifyLicenseKeys(licenses, status, loadProxy);
        insertLicenses(status);
        addonByType(HaCommonAddon.class).propagateLicenseChanges();
    }

    /**
     * Only keys whose add/remove status is valid are handed to the provider. An insertion failure
     * is logged and stored on the status instead of being thrown.
     */
    private void insertLicenses(LicenseOperationStatus status) {
        // At this point the licenses are verified.
        //Adding all valid licenses - invalid licenses should be ignored
        if (status.hasValidLicenses()) {
            try {
                licenseProvider.addArtifactoryLicenses(status.getValidLicenses());
            } catch (ArtifactoryLicenseException e) {
                String serverType = getArtifactoryRunningMode().isHa() ? "licenses to the cluster." : "license.";
                String errorMessage = "Failed adding " + serverType;
                logger.error(errorMessage, e.getMessage());
                licenseLogger.trace("License insertion error: " + e.getMessage(), e);
                status.setException(e);
            }
        }
    }

    private void verifyLicenseKeys(Set<String> licenses, LicenseOperationStatus status, boolean loadProxy) {
        // The value passed as isLicenseKeyValid's isOffline argument is the negation of loadProxy,
        // so loadProxy true verifies with isOffline false.
        boolean isOnline = !loadProxy;
        licenses.forEach(key -> {
            AddRemoveLicenseVerificationResult result = isLicenseKeyValid(key, false, isOnline);
            // Every key is verified, but a key whose normalized form is already installed is
            // recorded as licenseExists instead of its verification result.
            if (licenseProvider.getArtifactoryLicenses().contains(licenseKeyHelper.normalizeLicense(key))) {
                status.putLicenseAddRemoveStatus(key, AddRemoveLicenseVerificationResult.licenseExists);
            } else {
                status.putLicenseAddRemoveStatus(key, result);
            }
        });
    }

    @Override
    public AddRemoveLicenseVerificationResult isLicenseKeyValid(String key, boolean isDefaultLicense, boolean isOffline) {
        return ArtifactoryLicenseVerifier.verifyLicense(ArtifactoryHome.get(), key, isDefaultLicense, isOffline);
    }

    private void checkMultiLicenseAllowed(Set<String> licenseKeys) {
        //We allow to use only one license if Pro
        if (!getArtifactoryRunningMode().isHa() && licenseKeys.size() > 1) {
            throw new UnsupportedOperationException(
                    "Only Artifactory High Availability setup support uploading multiple licenses.");
        }
    }

    @Override
    public void removeLicenses(Set<String> licenses, LicenseOperationStatus status) {
        //No logic for Pro
        if (!getArtifactoryRunningMode().isHa()) {
            status.setException(new UnsupportedOperationException("Remove license from Artifactory Pro environment is forbidden"));
            return;
        }

        Set<String> licensesToRemove = filterRemovableLicenses(licenses, status);
        //At this point we have all valid licenses to remove
        try {
            // The provider removal and the cluster propagation run only when at least one
            // removable key remains; failures are stored on the status.
            if (CollectionUtils.notNullOrEmpty(licensesToRemove)) {
                licenseProvider.removeArtifactoryLicenses(licensesToRemove);
                addonByType(HaCommonAddon.class).propagateLicenseChanges();
            }
        } catch (Exception e) {
            logger.error("Failed to remove licenses to the cluster", e.getCause());
            licenseLogger.debug("Failed to remove licenses to the cluster", e);
            status.setException(e);
        }
    }

    @Override
    public void releaseLicense() {
        licenseLogger.debug("Releasing license for server: {}", ContextHelper.get().getServerId());
        licenseProvider.releaseLicense();
    }

    /**
     * The input set holds key hashes, not raw keys. Each hash is classified as invalidKey,
     * licenseInUse or valid, and only the valid ones are translated back to raw license keys for
     * removal.
     */
    private Set<String> filterRemovableLicenses(Set<String> keysToRemove, LicenseOperationStatus status) {
        //Find if a stored license is in use by other nodes
        //Filter the already active product
        Map<String, ArtifactoryServer> activeMembers = serversService.getActiveMembers().stream()
                .filter((m) ->
                        !m.getLicenseKeyHash().equals("da6dc4c3d4cf2877300930071e9259b53ff5f8665"))
                .collect(Collectors.toMap(ArtifactoryServer::getLicenseKeyHash, n -> n));
        // Hash of every installed key, computed the same way as this node's own hash so that it
        // can be matched against the requested hashes.
        Set<String> installedLicenses = licenseProvider.getArtifactoryLicenses().stream().map(l -> {
            String key = licenseKeyHelper.normalizeLicense(l);
            return computeLicenseKeyHash(key, LicenseManagerHelper.getArtifactoryProduct(key, licenseKeyHelper));
        }).filter(Objects::nonNull).collect(Collectors.toSet());

        // The filter has side effects: it records statuses and may trigger re-activation on this
        // or another node, so each hash is handled one at a time in stream order.
        Set<String> verifiedHashes = keysToRemove.stream().filter(l -> {
            if (!installedLicenses.contains(l)) {
                status.putLicenseAddRemoveStatus(l, AddRemoveLicenseVerificationResult.invalidKey);
                return false;
            } else {
                boolean isInUse = activeMembers.containsKey(l);
                if (isInUse) {
                    //Check with the server that used by
                    licenseLogger.debug("License '{}' is in use.", l);
                    // If this node holds the hash, it reactivates with all requested hashes passed
                    // as existing hashes; canActivateLicense then rejects those and can choose
                    // another installed license.
                    if (activeMembers.get(l).getServerId().equals(ContextHelper.get().getServerId())) {
                        licenseLogger.trace("Used by this instance");
                        Set<String> merged = Sets.newHashSet();
                        merged.addAll(keysToRemove);
                        activateLicense(merged, new LicenseOperationStatus(), true, false);
                    } else {
                        logger.trace("Used by another node");
                        // If another node holds the hash, that node is asked through the HA add-on
                        // to activate a license that is not in the removal set.
                        addonByType(HaCommonAddon.class).propagateActivateLicense(activeMembers.get(l), keysToRemove);
                    }
                    //Get again the list of the used keys to verify
                    Set<String> activeKeys = serversService.getActiveMembers().stream().map(
                            ArtifactoryServer::getLicenseKeyHash).collect(Collectors.toSet());
                    isInUse = activeKeys.contains(l);
                }
                status.putLicenseAddRemoveStatus(
                        l, isInUse ? AddRemoveLicenseVerificationResult.licenseInUse : AddRemoveLicenseVerificationResult.valid);
                return !isInUse;
            }
        }).collect(Collectors.toSet());
        //regenerate licenses keys
        HashMap<String, String> acceptableLicenseHashes = licenseKeyHashes();
        return verifiedHashes.stream().filter(hash -> acceptableLicenseHashes.containsKey(hash)).map(acceptableLicenseHashes::get).collect(Collectors.toSet());
    }

    /**
     * Builds a hash-to-key map over the installed products. A null product map gives an empty
     * result, and if two keys produce the same hash the later one overwrites the earlier.
     */
    private HashMap<String, String> licenseKeyHashes() {
        HashMap<String, String> licenseKeyHashes = Maps.newHashMap();
        Map<String, Product> productMap = licenseProvider.getArtifactoryProducts();
        if (productMap == null) {
            return licenseKeyHashes;
        }
        Set<String> licenseKeys = productMap.keySet();
        if (CollectionUtils.notNullOrEmpty(licenseKeys)) {
            for (String licenseKey : licenseKeys) {
                licenseKeyHashes.put(computeLicenseKeyHash(licenseKey, productMap.get(licenseKey)), licenseKey);
            }
        }
        return licenseKeyHashes;
    }

    /**
     * Returns a list of add-on infos of all add-ons with a name that is not in the exclusion set.
     */
    public List<AddonInfo> getInstalledAddons(Set<String> excludeAddons) {
        // Besides building the list, this mutates the shared AddonInfo: when not HA-licensed, "ha"
        // and "filestore" are marked NOT_LICENSED, and that change stays for later callers. A null
        // or empty exclusion set returns every add-on; the result is sorted by AddonInfo's natural
        // order.
        List<AddonInfo> addons = Lists.newArrayList();
        //HA & filestore is allowed only if user is HA-Licensed go over all addons:
        if (addonInfos.containsKey("ha") && !isHaLicensed()) {
            addonInfos.get("ha").setAddonState(AddonState.NOT_LICENSED);
        }
        if (addonInfos.containsKey("filestore") && !isHaLicensed()) {
            addonInfos.get("filestore").setAddonState(AddonState.NOT_LICENSED);
        }
        if (excludeAddons == null || excludeAddons.isEmpty()) {
            addons.addAll(addonInfos.values());
        } else {
            for (Map.Entry<String, AddonInfo> addonInfo : addonInfos.entrySet()) {
                if (!excludeAddons.contains(addonInfo.getKey())) {
                    addons.add(addonInfo.getValue());
                }
            }
        }
        Collections.sort(addons);
        return addons;
    }

    @Override
    public List<String> getEnabledAddonNames() {
        List<String> names = Lists.newArrayList();

        // Without a license the list is empty even if some AddonInfo states still read ACTIVATED.
        if (!isLicenseInstalled()) {
            // Without a license, there's no enabled addons
            return names;
        }

        for (final AddonInfo addonInfo : addonInfos.values()) {
            if (addonInfo.getAddonState().equals(AddonState.ACTIVATED)) {
                names.add(addonInfo.getAddonName());
            }
        }
        return names;
    }

    /**
     * We prefer add-ons that are not default over the default ones, that is if the artifactory instance
     * is licensed for add-ons we will search for the corresponding bean.
     *
     * @param addonType To retrieve the component for
     */
    @Override
    public <T extends Addon> T addonByType(Class<T> addonType) {
        // Looks up the one or two beans of the type, then picks between the default and
        // non-default implementation using the current license state.
        Map<String, T> addons = getAddonsByType(addonType);
        boolean licensed = isLicenseInstalled();
        return selectAddon(addons.values(), addonType, licensed);
    }

    @Override
    public boolean isLicenseInstalled() {
        return licenseProvider.hasArtifactoryProduct();
    }

    public boolean isAddonSupported(AddonType addonType) {
        // An add-on name missing from the map gives false, as does any state other than ACTIVATED.
        AddonInfo addonInfo = addonInfos.get(addonType.getAddonName());
        return addonInfo != null && addonInfo.getAddonState().equals(AddonState.ACTIVATED);
    }

    public boolean isHaLicensed() {
        // Enterprise and Trial licenses qualify, as does any license while the AOL add-on is
        // activated. The product lookup assumes that an installed license always has an
        // "artifactory" product; a null product would throw here.
        if (isLicenseInstalled()) {
            boolean haLicense = Product.Type.ENTERPRISE.equals(licenseProvider.getProduct("artifactory")
                    .getType());
            boolean trialLicense = Product.Type.TRIAL.equals(licenseProvider.getProduct("artifactory").getType());
            if (haLicense || trialLicense || isAddonSupported(AddonType.AOL)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean isTrialLicense() {
        if (isLicenseInstalled() && Product.Type.TRIAL.equals(licenseProvider.getProduct("artifactory").getType())) {
            return true;
        }
        return false;
    }

    public boolean xrayTrialSupported() {
        // Unlicensed or expired gives false. Otherwise the result is true unless the Artifactory
        // license is COMMERCIAL and no Xray product exists: COMMERCIAL with Xray gives true,
        // ENTERPRISE without Xray gives true, and COMMERCIAL without Xray gives false.
        if (isLicenseInstalled()) {
            if (isAnyLicenseExpired()) {
                return false;
            }
            Product.Type artifactoryLicenseType = licenseProvider.getProduct("artifactory").getType();
            Product xrayProduct = licenseProvider.getProduct("xray");
            //No support for Pro and Commercial
            return !Product.Type.COMMERCIAL.equals(artifactoryLicenseType) || !(xrayProduct ==
                    null);
        } else {
            return false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public boolean isXrayLicensed() {
        if (isLicenseInstalled()) {
            // The expiry check covers both the Artifactory and the Xray product before any type
            // rule is applied.
            if (isAnyLicenseExpired()) {
                return false;
            }
            Product.Type artifactoryLicenseType = licenseProvider.getProduct("artifactory").getType();
            Product xrayProduct = licenseProvider.getProduct("xray");
            // There are three cases for Xray:
            // 1. We find an Xray license installed: then we make sure it's a valid type.
            // 2. We don't find an Xray license installed but the user has Xray config defined and a valid Artifactory license installed
            // 3. No Xray license and no config, and then the user can't use Xray if not a valid license.
            if (xrayProduct != null) {
                // case 1
                return isXrayCompatible(artifactoryLicenseType, xrayProduct.getType());
            } else {
                // case 2 and 3
                return isXrayLicensedAlone(artifactoryLicenseType);
            }
        } else {
            logger.debug("No License installed!");
            return false;
        }
    }

    /**
     * Checks "artifactory" first, then "xray", each through the provider's product expiry rule;
     * the first expired one ends the check.
     */
    private boolean isAnyLicenseExpired() {
        if (isLicenseExpired("artifactory")) {
            logger.debug("Artifactory License has expired!");
            return true;
        }
        if (isLicenseExpired("xray")) {
            logger.debug("Artifactory License has expired!");
            return true;
        }
        return false;
    }

    /**
     * Both types must pass: for example ENTERPRISE with a TRIAL Xray license gives true, while OSS
     * with any Xray license, or ENTERPRISE with an ENTERPRISE Xray license, gives false.
     */
    private boolean isXrayCompatible(@NotNull final Product.Type artifactoryLicenseType,
            @NotNull final Product.Type xrayLicenseType) {
        // Only Commercial, Enterprise and Trial Artifactory licenses are valid
        logger.debug("Xray product license found, verifying.");
        if (!Product.Type.COMMERCIAL.equals(artifactoryLicenseType) && !Product.Type.ENTERPRISE.equals(artifactoryLicenseType) && !Product.Type.TRIAL.equals(artifactoryLicenseType)) {
            logger.debug("Invalid Artifactory license for Xray usage installed: {}", artifactoryLicenseType.name());
            return false;
        }

        // The Xray license must be Commercial or Trial
        if (!Product.Type.COMMERCIAL.equals(xrayLicenseType) && !Product.Type.TRIAL.equals(xrayLicenseType)) {
            logger.debug("Invalid Xray license found: {}", xrayLicenseType);
            return false;
        }
        return true;
    }

    /**
     * When no Xray license found, Xray is allowed for a Trial license or for an Enterprise license
     * with an enabled Xray config.
     *
     * @param artifactoryLicenseType - artifactory type
     */
    private boolean isXrayLicensedAlone(@NotNull final Product.Type artifactoryLicenseType) {
        logger.debug("No Xray product license installed.");
        // The central configuration is read on each call, so enabling Xray in the configuration
        // takes effect without reinstalling the license.
        CentralConfigService centralConfigService = ContextHelper.get().beanForType(CentralConfigService.class);
        CentralConfigDescriptor centralConfigDescriptor = centralConfigService.getDescriptor();
        XrayDescriptor xrayConfig = centralConfigDescriptor.getXrayConfig();
        // Because && binds tighter than ||, a TRIAL license passes regardless of configuration,
        // while ENTERPRISE also needs a non-null Xray config that is enabled.
        if (Product.Type.ENTERPRISE.equals(artifactoryLicenseType) && xrayConfig != null && xrayConfig.isEnabled() ||
                Product.Type.TRIAL.equals(artifactoryLicenseType)) {
            logger.debug("Found enterprise license with existing Xray configuration or Trial license - Xray OK.");
            return true;
        } else {
            logger.debug("No Xray license installed and invalid Artifactory license installed.");
            return false;
        }
    }

    @Override
    public boolean lockdown() {
        // Make sure we are not offline and that we have license installed
        if (context.isOffline() || isUnlicensed()) {
            return true;
        }
        return false;
    }

    /**
     * True if no license is installed, the trial license has expired,
     * or the Artifactory product has no valid expiry.
     */
    private boolean isUnlicensed() {
        //No license installed
        if (!isLicenseInstalled()) {
            return true;
        }
        if (isTrialExpired()) {
            return true;
        } else if (!isExpiryValid(licenseProvider.getProduct("artifactory"))) {
            return true;
        }
        return false;
    }

    /**
     * Get the value of addon property.
     */
    public String getAddonProperty(String addonName, String propertyName) {
        // An unknown add-on name throws IllegalArgumentException rather than returning null.
        AddonInfo addonInfo = addonInfos.get(addonName);
        if (addonInfo == null) {
            throw new IllegalArgumentException("The add-on '" + addonName + "' could not be found.");
        }
        return addonInfo.getAddonProperty(propertyName);
    }

    public LicenseOperationStatus addAndActivateLicenses(Set<String> newLicenseKeys, boolean notifyListeners, boolean isOffline) {
        // A fresh status collects all results. The isOffline argument is passed into addLicenses
        // as its loadProxy parameter.
        LicenseOperationStatus status = new LicenseOperationStatus();
        addLicenses(newLicenseKeys, status, isOffline);
        long numberOfValidLicenses = status.getAddRemoveLicenseVerificationResult().entrySet().stream().
                filter(sl -> sl.getValue().equals(AddRemoveLicenseVerificationResult.valid)).count();
        // Activation is attempted only if insertion stored no exception and at least one key
        // verified as valid; otherwise the status is returned as it stands.
        if (!status.hasException() && numberOfValidLicenses > 0) {
            //In HA, keep the currently active license while it is still valid
            if (getArtifactoryRunningMode().isHa() && licenseProvider.hasArtifactoryProduct() && !isLicenseExpired("artifactory")) {
                return status;
            }
            // The empty existing-hash set makes canActivateLicense apply its expiry comparison: in
            // HA an installed product that expires at or after the new one blocks the switch.
            activateLicense(Collections.emptySet(), status, notifyListeners, false);
        }
        return status;
    }

    public LicenseOperationStatus addAndActivateLicense(String newLicenseKey, boolean notifyListeners, boolean isOffline) {
        Set<String> newLicenseKeys = Sets.newHashSet(newLicenseKey);
        return addAndActivateLicenses(newLicenseKeys, notifyListeners, isOffline);

    }

    private boolean isTrialExpired() {
        // True only for an installed product that is both expired and of type TRIAL; an expired
        // commercial license gives false.
        if (isLicenseExpired("artifactory") && Product.Type.TRIAL.equals(licenseProvider.getProduct("artifactory").getType())) {
            return true;
        }
        return false;
    }

    /**
     * @return True if the expiry date is after the license cutoff time
     */
    private boolean isExpiryValid(Product artifactoryProduct) {
        // Valid only when the cutoff seed exceeds the fixed threshold literal, the product is
        // non-null, and its expiry is strictly later than the seed; a null product gives false.
        if (licenseCutoffTime > 1274803121468L &&
                artifactoryProduct != null &&
                artifactoryProduct.getExpires().getTime() > licenseCutoffTime) {
            return true;
        }
        return false;
    }

    public void interceptResponse(ArtifactoryResponse response) throws IOException {
        // If context in offline mode return http error 503
        if (context.isOffline()) {
            response.sendError(503, "Artifactory is in offline state. For more details please check the logs!", logger);
        }
        if (isUnlicensed()) {
            // An expired trial gets its own message; every other unlicensed case, including an
            // expiry at or before the cutoff, reports that no license is installed.
            if (licenseProvider.hasArtifactoryProduct() && isTrialExpired()) {
                response.sendError(503, "Trial license expired!", logger);
            } else {
                response.sendError(503, "No license installed!", logger);
            }
        }
    }

    public void interceptRestResponse(ArtifactoryResponse response, String type) throws IOException {
        // Only request types that start with one of the package prefixes are intercepted; other
        // types pass through even while unlicensed.
        if (isUnlicensed()) {
            for (final String pt : packageTypes) {
                if (type.startsWith(pt)) {
                    interceptResponse(response);
                }
            }
        }
    }

    @Override
    public String getFooterMessage(boolean isHaMode) {
        // Partner licenses show the owner, or a fallback label when no product exists. Otherwise
        // the product must be non-null, since its type is read directly.
        if (!isLicenseInstalled()) {
            return "No license installed.";
        }

        final Product product = licenseProvider.getProduct("artifactory");
        if (isPartnerLicense()) {
            String owner = product != null ? product.getOwner() : "Partner Company";
            return "Licensed to " + owner;
        }

        final Product.Type type = product.getType();
        final StringBuilder stringBuilder = new StringBuilder();
        // OSS licenses produce an empty footer; every other type shows the owner name, or "N/A"
        // when the owner is blank.
        switch (type) {
            case OSS:
                stringBuilder.append("");
                break;
            default:
                stringBuilder.append("Licensed to ").append(getOwnerName());
                break;
        }
        return stringBuilder.toString();
    }

    @Override
    public FooterMessage getLicenseFooterMessage() {
        // Partner licenses never get a license footer; otherwise the cluster or single-node
        // variant is chosen by running mode.
        if (isPartnerLicense()) {
            return null;
        }
        if (getArtifactoryRunningMode().isHa()) {
            return getClusterFooter();
        } else {
            return getSingleNodeFooter();
        }
    }

    private FooterMessage getClusterFooter() {
        // Find cluster nodes which don't have any license installed
        List<ArtifactoryServer> activeMembers = serversService.getActiveMembers();
        // Counts members whose hash equals the fixed literal, which the comment above treats as
        // nodes without a license; the count is placed into the message text before String.format
        // fills in the two links.
        long licenselessMembersCount = activeMembers.stream().filter(Objects::nonNull).
                filter(s -> "da6dc4c3d4cf2877300930071e9259b53ff5f8665".equals(s.getLicenseKeyHash())).count();
        if (licenselessMembersCount > 0) {
            return FooterMessage.createWarning(
                    String.format(
                            licenselessMembersCount + " of the cluster nodes do(es) not have a license. If you have licenses available, "
                                    + adminLink("click here") + " to add them. To purchase additional licenses, visit our %s or contact %s.",
                            buyLink("website"), mailtoLink("sales@vendor.example")),
                    FooterMessageVisibility.all);
        }

        //Running without primary node
        try {
            // A missing primary produces an admin-only warning; a failure while checking is logged
            // and the remaining expiry checks still run.
            if (serversService.getRunningHaPrimary() == null) {
                return FooterMessage.createWarning("Artifactory " + getArtifactoryRunningMode() + " is running without primary node.", FooterMessageVisibility.admin);
            }
        } catch (Exception e) {
            logger.error("Could not verify running primary", e);
        }

        // Products are sorted by ascending expiry, so index 0 expires first and is the only one
        // checked for the "will expire soon" warning.
        List<Product> products = licenseProvider.getArtifactoryProducts().values().stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(p -> p.getExpires().getTime()))
                .collect(Collectors.toList());
        if (CollectionUtils.notNullOrEmpty(products)) {
            //Find which is going to be expired first
            FooterMessage findExpiring = expiringFooter(products.get(0));
            if (findExpiring != null) {
                return findExpiring;
            }
            // If the earliest product is not close to expiry, the first expired product in expiry
            // order produces the footer.
            for (Product product : products) {
                boolean isExpired = licenseProvider.isExpired(product);
                if (isExpired) {
                    return expiredFooter(product);
                }
            }
        }
        return null;
    }

    private FooterMessage getSingleNodeFooter() {
        FooterMessage message;
        // Without an Artifactory product, a warning with admin and purchase links is shown to all
        // users.
        Product artifactoryProduct = licenseProvider.getProduct("artifactory");
        if (artifactoryProduct == null) {
            message = FooterMessage.createWarning(
                    String.format(
                            "No license found. If you have a license " + adminLink("click here") + " to activate. To purchase a license, visit our %s or contact %s.",
                            buyLink("website"), mailtoLink("sales@vendor.example")),
                    FooterMessageVisibility.all);
            return message;
        }
        //Going to be expired message should be the first to see
        message = expiringFooter(artifactoryProduct);
        if (message != null) {
            return message;
        }
        message = expiredFooter(artifactoryProduct);
        if (message != null) {
            return message;
        }
        message = expiringFooter(artifactoryProduct);
        if (message != null) {
            return message;
        }
        return null;
    }

    @Nullable
    private FooterMessage expiredFooter(Product artifactoryProduct) {
        FooterMessage message;
        StringBuilder expiryMessageBuilder = new StringBuilder();
        if (licenseProvider.isExpired(artifactoryProduct)) {
            switch (artifactoryProduct.getType()) {
                case TRIAL:
                    expiryMessageBuilder.append("Your Artifactory Trial license has expired. To purchase a license ").
                            append(buyLink("click here")).append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createWarning(expiryMessageBuilder.toString(), FooterMessageVisibility.user);
                    return message;
                case OSS:
                    expiryMessageBuilder.append("Your Artifactory Open Source license has expired. To renew a license ").
                            append(buyLink("click here")).append(" or contact ").append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createinfo(expiryMessageBuilder.toString(), FooterMessageVisibility.admin);
                    return message;
                case ENTERPRISE:
                    expiryMessageBuilder.append("Your Artifactory Enterprise license has expired. To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createinfo(expiryMessageBuilder.toString(), FooterMessageVisibility.user);
                    return message;
                default: {
                    expiryMessageBuilder.append("Your Artifactory license has expired. To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createinfo(expiryMessageBuilder.toString(), FooterMessageVisibility.user);
                    return message;
                }
            }
        }
        return null;
    }

    @Nullable
    private FooterMessage expiringFooter(Product artifactoryProduct) {
        FooterMessage message;
        Product.Type artifactoryType = artifactoryProduct.getType();
        StringBuilder expiryMessageBuilder = new StringBuilder();
        // Days are floored; for example, 9.9 days left gives 9, which counts as expiring for a
        // TRIAL (under 10) but 29 days counts for other types only because it is under 30.
        int daysToExpiry = daysUntilExpiry(artifactoryProduct);
        boolean isExpiring = Product.Type.TRIAL.equals(artifactoryType) ? daysToExpiry < 10 : daysToExpiry < 30;
        // Expired products are excluded here so that expiredFooter handles them; every expiring
        // message is visible to admins only.
        if (!licenseProvider.isExpired(artifactoryProduct) && isExpiring) {
            switch (artifactoryType) {
                case TRIAL:
                    expiryMessageBuilder.append("Your Artifactory Trial license will expire in ").
                            append(daysToExpiry).append(" day(s). ");

                    expiryMessageBuilder.append("To purchase a license ").append(buyLink("click here")).append(" or contact ").
                            append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createWarning(expiryMessageBuilder.toString(), FooterMessageVisibility.admin);
                    return message;
                case OSS:
                    expiryMessageBuilder.append("Your Artifactory Open Source license will expire in ").
                            append(daysToExpiry).append(" day(s). ");
                    expiryMessageBuilder.append(" To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createinfo(expiryMessageBuilder.toString(), FooterMessageVisibility.admin);
                    return message;
                case ENTERPRISE:
                    expiryMessageBuilder.append("Your Artifactory Enterprise license will expire in ").
                            append(daysToExpiry).append(" day(s). ");
                    expiryMessageBuilder.append("To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createinfo(expiryMessageBuilder.toString(), FooterMessageVisibility.admin);
                    return message;
                default: {
                    expiryMessageBuilder.append("Your Artifactory license will expire in ").
                            append(daysToExpiry).append(" day(s). ");
                    expiryMessageBuilder.append("To renew your license please contact ").
                            append(mailtoLink("sales@vendor.example"));
                    message = FooterMessage.createinfo(expiryMessageBuilder.toString(), FooterMessageVisibility.admin);
                    return message;
                }
            }
        }
        return null;
    }

    @Override
    public String getLicenseTypeForProduct(String productName) {
        Product product = licenseProvider.getProduct(productName);
        // Returns "OSS" when the product is absent, otherwise the enum name such as "TRIAL" or
        // "ENTERPRISE".
        return product == null ? "OSS" : product.getType().name();
    }

    /**
     * A DISABLED state is left alone. An HA license on an HA-configured home gives ACTIVATED, an
     * HA license alone gives NOT_CONFIGURED, and anything else gives NOT_LICENSED.
     */
    private void updateHaAddonState(AddonInfo addonInfo) {
        ArtifactoryHome home = ArtifactoryHome.get();
        if (AddonState.DISABLED.equals(addonInfo.getAddonState())) {
            return;
        }
        if (isHaLicensed() && home.isHaConfigured()) {
            addonInfo.setAddonState(AddonState.ACTIVATED);
        } else if (isHaLicensed()) {
            addonInfo.setAddonState(AddonState.NOT_CONFIGURED);
        } else {
            addonInfo.setAddonState(AddonState.NOT_LICENSED);
        }
    }

    private int daysUntilExpiry(Product product) {
        long time = System.currentTimeMillis();
        // For example, an expiry 45 hours ahead gives 162,000,000 / 86,400,000 = 1; a past expiry
        // gives a negative quotient that is clamped to 0.
        return (int) Math.max(0, (product.getExpires().getTime() - time) / millisPerDay);
    }

    private String getOwnerName() {
        // Assumes an Artifactory product is installed, since its owner is read directly; a blank
        // owner is shown as "N/A".
        Product product = licenseProvider.getProduct("artifactory");
        if (StringUtils.isNotBlank(product.getOwner())) {
            return product.getOwner();
        }

        return "N/A";
    }

    /**
     * Set the add-ons as active when a license is installed; the HA add-on state depends on
     * the HA license and configuration.
     */
    private void activateAddons(boolean isOffline) {
        // Does nothing when no license is installed. DISABLED add-ons are skipped; "ha" goes
        // through updateHaAddonState, and every other add-on, including "filestore", is set to
        // ACTIVATED.
        if (isLicenseInstalled()) {
            for (AddonInfo addonInfo : addonInfos.values()) {
                if (AddonState.DISABLED.equals(addonInfo.getAddonState())) {
                    continue;
                }
                if (!"ha".equals(addonInfo.getAddonName())) {
                    addonInfo.setAddonState(AddonState.ACTIVATED);
                } else {
                    updateHaAddonState(addonInfo);
                }
            }
            // The configuration reload runs only when the flag is false; activateLicense passes
            // its allowExpired value here.
            if (!isOffline) {
                ContextHelper.get().getCentralConfig().reloadConfiguration();
            }
        }
    }

    @Override
    public boolean isLicenseExpired(String productId) {
        return licenseProvider.isProductExpired(productId);
    }

    /**
     * Return the add-ons matching the product type.
     */
    @SuppressWarnings({"unchecked"})
    private <T extends Addon> Map<String, T> getAddonsByType(Class<T> addonType) {
        // Exactly one or two beans are accepted; none, or more than two, throws
        // IllegalStateException naming the type.
        Map<String, T> addons = context.beansForType(addonType);

        if (addons == null || addons.isEmpty()) {
            throw new IllegalStateException("No addon found for type " + addonType);
        }
        if (addons.size() > 2) {
            throw new IllegalStateException(
                    "Found more than two add-on factories for " + addonType + " : " + addons.keySet());
        }
        return addons;
    }

    /**
     * Returns a non-default add-on when applicable, otherwise the default add-on.
     * @param licenseInstalled if true and a non-default add-on is installed, return it.
     */
    private <T extends Addon> T selectAddon(Collection<T> addons, Class<T> addonType, boolean licenseInstalled) {
        // Returns the first non-default bean when running in HA and the requested type is a
        // HaCommonAddon subtype, or when a license is installed; otherwise returns the default.
        // For example, an unlicensed non-HA server with both beans gets the default. A missing
        // default in that case throws.
        Addon defaultAddon = null;
        for (T addon : addons) {
            if (addon.isDefault()) {
                defaultAddon = addon;
                continue;
            }

            // ****************************************************************
            // If runningMode is HA, should use the HA add-on
            // ****************************************************************
            if (getArtifactoryRunningMode().isHa() && HaCommonAddon.class.isAssignableFrom(addonType)) {
                return addon;
            }

            // Non-default add-on is installed when the instance is licensed
            if (licenseInstalled) {
                return addon;
            }
        }

        if (defaultAddon == null) {
            throw new IllegalStateException("Did not find default add-on for " + addonType);
        }

        return (T) defaultAddon;
    }

    private String mailtoLink(String to) {
        return "<a href='mailto:" + to + "'>" + to + "</a>";
    }

    private String buyLink(String text) {
        StringBuilder buyLink = new StringBuilder();
        // The anchor appended next depends on the running mode, so HA servers link to a different
        // section of the purchase page than single-node servers.
        buyLink.append("<a target='_blank' href='").append("https://www.vendor.example/artifactory/buy-now/");
        if (getArtifactoryRunningMode().isHa()) {
            buyLink.append("#High-Availability");
        } else {
            buyLink.append("#Pro");
        }
        buyLink.append("'>").append(text).append("</a>");
        return buyLink.toString();
    }

    private String adminLink(String text) {
        StringBuilder adminLink = new StringBuilder();
        // The link uses a relative route inside the web UI, so it stays on the current server.
        adminLink.append("<a href='#/admin/configuration/artifactory_licenses'>").append(text).append("</a>");
        return adminLink.toString();
    }

    private String downloadsLink(String text) {
        StringBuilder downloadsLink = new StringBuilder();
        downloadsLink.append("<a target='_blank' href='").append("https://www.vendor.example/artifactory/licenses/");
        downloadsLink.append("'>").append(text).append("</a>");
        return downloadsLink.toString();
    }

    private String purchaseLink(String text) {
        StringBuilder purchase = new StringBuilder();
        purchase.append("<a " +
                "target=\"_blank\" " +
                "href=\"https://secure.hosted.example/registration/purchaseaddons.html?paymentType=evaluate\">")
                .append(text)
                .append("</a>");
        return purchase.toString();
    }

    @Override
    public ArtifactoryRunningMode getArtifactoryRunningMode() {
        // HA when the cached home reports HA configuration, otherwise PRO; no other mode is
        // returned.
        return home.isHaConfigured() ? ArtifactoryRunningMode.HA : ArtifactoryRunningMode.PRO;
    }

    public boolean isPartnerLicense() {
        return licenseProvider.isPartnerLicense();
    }

    @Override
    public VerificationResult verifyAllArtifactoryServers(boolean isOffline) {
        // Verifies this node using its current key hash. In HA, conflicts may take the node
        // offline or release its license; outside HA, any invalid result takes it offline unless
        // isOffline is set.
        String keyHash = getLicenseKeyHash();
        VerificationResult result = isMemberFullyVerified(keyHash, isOffline);
        if (getArtifactoryRunningMode().isHa()) {
            handleHaConflict(result, isOffline);
        } else {
            logConflict(result, isOffline);
        }
        return result;
    }

    private void logConflict(VerificationResult result, boolean isOffline) {
        if (!result.isValid()) {
            logger.trace("Found conflict. {}", result.showMassage());
            if (!isOffline) {
                context.setOffline();
            }
        }
    }

    private void handleHaConflict(VerificationResult result, boolean isOffline) {
        if (!result.isValid()) {
            // Only these four results take the node offline. A duplicate license instead releases
            // this node's license, and any other invalid result, such as noLicense, is left
            // unhandled here.
            if (result.equals(VerificationResult.duplicateServerIds) || result.equals(VerificationResult.converting) || result.equals(VerificationResult.notSameVersion) || result.equals(VerificationResult.runningModeConflict)) {
                logger.trace("Found conflict. {}", result.showMassage());
                if (!isOffline) {
                    logger.info("Changing Artifactory state to offline. Reason: " + result.showMassage());
                    context.setOffline();
                }
            } else if (result.equals(VerificationResult.duplicateLicense)) {
                licenseLogger.debug("Found duplicate license, releases it from " + ContextHelper.get().getServerId());
                releaseLicense();
            }
        }
    }

    /**
     * Verify that a member is valid in our cluster
     */
    @Override
    public VerificationResult isMemberFullyVerified(String licenseKeyHash, boolean isOffline) {
        // Other active members are compared with this node. In offline mode the converting and
        // server-id checks are treated as valid.
        List<ArtifactoryServer> nodes = serversService.getOtherActiveMembers();
        /*
        - verify that server id is unique
        - license exists
        - all nodes are not converting
        - all nodes version is identical
        - running mode is identical
         */
        VerificationResult license = verifyArtifactoryLicense();
        VerificationResult version = verifyVersion(nodes);
        VerificationResult converting = isOffline ? VerificationResult.valid : verifyNoneConverting(nodes);
        VerificationResult serverId = isOffline ? VerificationResult.valid : verifyUniqueServerId();
        VerificationResult duplicateLicense = verifyDuplicateLicenses(licenseKeyHash, nodes);
        // Every check is computed, but only one result is used: in HA the and of the six checks,
        // otherwise the single-mode result, which is valid only when no other members exist.
        VerificationResult runningMode = verifyRunningMode(nodes, licenseKeyHash);
        //Single node
        VerificationResult singleMode = verifySingleRunningMode(nodes);

        //All above must be valid
        VerificationResult haRes =
                VerificationResult.and(license, version, converting, serverId, duplicateLicense, runningMode);
        return ArtifactoryHome.get().isHaConfigured() ? haRes : singleMode;
    }

    private VerificationResult verifyArtifactoryLicense() {
        return licenseProvider.getProduct("artifactory") != null ? VerificationResult.valid : VerificationResult.noLicense;
    }

    @Override
    public VerificationResult isLicenseCanBeActivated(String licenseKey, Product product, boolean allowExpired, String keyHash) {
        // The key and product checks run first: a blank key gives invalidKey, a null product gives
        // error, and an expiry at or before the cutoff gives invalidKey unless allowExpired is
        // true.
        String key = licenseKey;
        //No license, activation not possible
        if (StringUtils.isBlank(key)) {
            return VerificationResult.invalidKey;
        } else if (product == null) {
            return VerificationResult.error;
        } else if (!allowExpired && !isExpiryValid(product)) {
            return VerificationResult.invalidKey;
        }
        List<ArtifactoryServer> nodes = serversService.getOtherActiveMembers();
        VerificationResult version = verifyVersion(nodes);
        VerificationResult converting = verifyNoneConverting(nodes);
        VerificationResult duplicateLicenseOnNodes = verifyDuplicateLicenses(keyHash, nodes);
        VerificationResult runningMode = verifyRunningMode(nodes, keyHash);
        VerificationResult singleMode = verifySingleRunningMode(nodes);

        //All above must be valid
        VerificationResult haRes =
                VerificationResult.and(version, converting, duplicateLicenseOnNodes, runningMode);
        return ArtifactoryHome.get().isHaConfigured() ? haRes : singleMode;
    }


    /**
     * A primary or non-HA server is always valid.
     * A non primary HA node is verified against the version of the primary nodes.
     *
     * @param nodes List of the other active nodes
     * @return A valid value if found matching otherwise found something different return invalid
     */
    private VerificationResult verifyVersion(List<ArtifactoryServer> nodes) {
        // Only a non-primary HA node is checked, and only against members whose role is PRIMARY;
        // any such member with a different version name gives notSameVersion.
        if (isPrimaryOrNonHa()) {
            return VerificationResult.valid;
        }
        CompoundVersionDetails versionDetails = context.getVersionProvider().getRunning();
        for (ArtifactoryServer member : nodes) {
            if (member.getServerRole() == ArtifactoryServerRole.PRIMARY &&
                    !versionDetails.getVersionName().equals(member.getArtifactoryVersion())) {
                return VerificationResult.notSameVersion;
            }
        }
        return VerificationResult.valid;
    }

    private boolean isPrimaryOrNonHa() {
        ArtifactoryHome home = ArtifactoryHome.get();
        // Missing HA node properties count as not primary, so on an HA-configured home such a node
        // goes through the version comparison.
        return !home.isHaConfigured() || ((home.getHaNodeProperties() != null) && home.getHaNodeProperties().isPrimary());
    }

    /**
     * @param nodes List of current nodes
     * @return A valid value if no nodes are found to be converting
     */
    private VerificationResult verifyNoneConverting(List<ArtifactoryServer> nodes) {
        // A single member in CONVERTING state is enough to return converting.
        for (ArtifactoryServer member : nodes) {
            if (member.getServerState() == ArtifactoryServerState.CONVERTING) {
                return VerificationResult.converting;
            }
        }
        return VerificationResult.valid;
    }

    /**
     * @param nodes List of current nodes
     * @return A valid value if not found any other nodes and this is the case of stand-alone mode
     */
    private VerificationResult verifySingleRunningMode(List<ArtifactoryServer> nodes) {
        // Valid only when there are no other members and HA is not configured; either condition
        // alone gives runningModeConflict.
        return (!nodes.isEmpty() || ArtifactoryHome.get().isHaConfigured()) ?
                VerificationResult.runningModeConflict : VerificationResult.valid;
    }

    /**
     * All nodes must be ready before performing ha
     */
    private VerificationResult verifyRunningMode(List<ArtifactoryServer> nodes, String licenseKeyHash) {
        // Every other member must report HA mode. Then, in HA, the hash must end in "3" or "1" or
        // the AOL add-on must be active; for example, a hash ending "2" gives
        // haConfiguredNotHaLicense, and a non-HA home always gives runningModeConflict.
        for (ArtifactoryServer artifactoryServer : nodes) {
            if (!(ArtifactoryRunningMode.HA == artifactoryServer.getArtifactoryRunningMode())) {
                return VerificationResult.runningModeConflict;
            }
        }
        if (ArtifactoryHome.get().isHaConfigured()) {
            if (licenseKeyHash.endsWith("3") || licenseKeyHash.endsWith("1") || isAddonSupported(AddonType.AOL)) {
                return VerificationResult.valid;
            } else {
                return VerificationResult.haConfiguredNotHaLicense;
            }
        } else {
            return VerificationResult.runningModeConflict;
        }
    }

    /**
     * Verify that this server has no duplicate from members, make sure it is not the same server id
     *
     * @return VerificationResult.valid if no duplicate
     */
    @Override
    public VerificationResult verifyUniqueServerId() {
        // Any active member whose server id equals this context's id gives duplicateServerIds.
        List<ArtifactoryServer> members = serversService.getActiveMembers();
        for (ArtifactoryServer member : members) {
            if (member.getServerId().equals(context.getServerId())) {
                return VerificationResult.duplicateServerIds;
            }
        }
        return VerificationResult.valid;
    }

    /**
     * Verify that no two nodes have the same license
     *
     * @return VerificationResult.valid if no duplicate
     */
    @Override
    public VerificationResult verifyDuplicateLicenses(String myLicenseKeyHash, List<ArtifactoryServer> nodes) {
        // Exact string comparison of hashes; the first member that records the same hash gives
        // duplicateLicense.
        for (ArtifactoryServer member : nodes) {
            if (myLicenseKeyHash.equals(member.getLicenseKeyHash())) {
                return VerificationResult.duplicateLicense;
            }
        }
        return VerificationResult.valid;
    }

    /**
     * Returns true is the server is currently pro-licensed (including HA)
     */
    public boolean isProLicensed(String licenseKeyHash) {
        // A blank hash gives false. Otherwise only the last character is used: "2", "3" or "1"
        // give true, and "0" or any other character gives false.
        boolean isProlicensed = false;
        if (!StringUtils.isBlank(licenseKeyHash)) {
            if (licenseKeyHash.length() > 0) {
                // check for 2/3/1 (Pro/HA/Trial) licenses
                String lastChar = licenseKeyHash.substring(licenseKeyHash.length() - 1, licenseKeyHash.length());
                if ("2".equals(lastChar) || "3".equals(lastChar) || "1".equals(lastChar)) {
                    isProlicensed = true;
                }
                // default is no pro license
            }
        } else {
            // no license is installed, assume open source
            logger.debug("No license received, assuming not pro-licensed");
        }
        return isProlicensed;
    }

}
