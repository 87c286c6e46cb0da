// Stand-in for the server core: the add-on manager as the parts call it; 002_org's AddonsManagerImpl implements it.
package org.talleto.addon;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jalrenor.license.api.Product;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.addon.license.ArtifactoryBaseLicenseDetails;
import org.talleto.addon.license.ArtifactoryHaLicenseDetails;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.addon.license.VerificationResult;
import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface AddonsManager {

    <T extends Addon> T addonByType(Class<T> addonType);

    List<String> getEnabledAddonNames();

    boolean isLicenseInstalled();

    boolean isTrialLicense();

    boolean isHaLicensed();

    /**
     * The licences this core reads know no Edge product, so none is an Edge licence.
     */
    /**
     * Whether Edge nodes run in the cluster beside others (no cluster here).
     */
    default boolean isEdgeMixedInCluster() {
        return false;
    }

    /**
     * Whether an Enterprise Plus licence is installed (no licence is made here).
     */
    default boolean isEnterprisePlusInstalled() {
        return false;
    }

    default boolean isEdgeLicensed() {
        return false;
    }

    boolean isAddonSupported(AddonType addonType);

    String getLicenseKey();

    String getLicenseKeyHash();

    /**
     * As {@link #getLicenseKeyHash()}; the flag (whether a trial licence counts) changes nothing here.
     */
    default String getLicenseKeyHash(boolean includeTrial) {
        return getLicenseKeyHash();
    }

    String getLicensePerProduct(String productName);

    Date getLicenseValidUntil();

    String getProductName();

    String getLicenseTypeForProduct(String productName);

    /**
     * Whether the installed licences allow the Xray integration.
     */
    boolean isXrayLicensed();

    boolean isLicenseExpired(String productId);

    List<ArtifactoryHaLicenseDetails> getClusterLicensesDetails();

    ArtifactoryBaseLicenseDetails getProAndAolLicenseDetails();

    void addLicenses(Set<String> licenses, LicenseOperationStatus status, boolean loadProxy);

    void removeLicenses(Set<String> licenses, LicenseOperationStatus status);

    void activateLicense(Set<String> existingLicenseKeyHashes, LicenseOperationStatus result, boolean notifyListeners,
            boolean allowExpired);

    AddRemoveLicenseVerificationResult isLicenseKeyValid(String key, boolean isDefaultLicense, boolean isOffline);

    boolean verifyExistingLicensesOnline(boolean loadProxy);

    void resetLicenseCache();

    void releaseLicense();

    boolean lockdown();

    ArtifactoryRunningMode getArtifactoryRunningMode();

    VerificationResult verifyAllArtifactoryServers(boolean isOffline);

    VerificationResult isMemberFullyVerified(String licenseKeyHash, boolean isOffline);

    VerificationResult isLicenseCanBeActivated(String licenseKey, Product product, boolean allowExpired, String keyHash);

    VerificationResult verifyUniqueServerId();

    VerificationResult verifyDuplicateLicenses(String myLicenseKeyHash, List<ArtifactoryServer> nodes);
}
