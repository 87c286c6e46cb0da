/*
 * JUnit 5 tests that start a full application context over a fresh temporary home, fetch the
 * add-on manager bean and check how it behaves with no licence. Each test gets its own home and
 * context from start(), and stop() closes the context, so nothing one test writes is seen by
 * another. The tests cover the answers given without a licence, the refusal of added keys, the
 * limit on adding and removing several keys, and the online licence service refusing to attach.
 */
package org.talleto.addon;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jalrenor.license.api.License;
import org.jalrenor.license.api.Product;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.license.AddRemoveLicenseVerificationResult;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.common.ArtifactoryHome;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The add-on manager as the start creates it: no licence is installed and every key is refused.
 */
class AddonsManagerImplTest {

    @TempDir
    File home;
    private ArtifactoryApplicationContext context;
    private AddonsManagerImpl addonsManager;

    @BeforeEach
    void start() {
        Properties settings = new Properties();
        // Three add-ons are named here, matching the count of three installed add-ons asserted in
        // the first test.
        settings.setProperty("addons", "ha,filestore,npm");
        context = new ArtifactoryApplicationContext(new ArtifactoryHome(home, settings),
                ArtifactoryApplicationContext.SCANNED_PACKAGES);
        addonsManager = (AddonsManagerImpl) context.getBean(AddonsManager.class);
    }

    @AfterEach
    void stop() {
        context.close();
    }

    @Test
    void withoutLicenceAnswersTheDefaultAddOnsAndLicenceMessages() {
        assertFalse(addonsManager.isLicenseInstalled());
        assertNull(addonsManager.getLicenseKey());
        // With no licence none of the add-ons is enabled, yet each one is still listed as
        // installed, in the state NOT_LICENSED.
        assertTrue(addonsManager.getEnabledAddonNames().isEmpty());
        assertTrue(addonsManager.getInstalledAddons(null).stream()
                .allMatch(addon -> addon.getAddonState() == AddonState.NOT_LICENSED));
        assertEquals(3, addonsManager.getInstalledAddons(null).size());
        assertTrue(addonsManager.addonByType(CoreAddons.class).isDefault());
        assertTrue(addonsManager.addonByType(HaCommonAddon.class).isDefault());
        // lockdown() answers true while no licence is installed, and the footer message stays
        // visible to everyone.
        assertTrue(addonsManager.lockdown());
        assertEquals("Add-ons are currently disabled. To enable add-ons you need to enter your "
                + "<a href='/licenses'>License Key</a> first.", addonsManager.getLicenseRequiredMessage("/licenses"));
        assertEquals("No license installed.", addonsManager.getFooterMessage(false));
        FooterMessage footer = addonsManager.getLicenseFooterMessage();
        assertTrue(footer.getMessage().startsWith("No license found."));
        assertEquals(FooterMessage.FooterMessageVisibility.all, footer.getVisibility());
        assertEquals("N/A", addonsManager.getProAndAolLicenseDetails().getType());
    }

    @Test
    void everyKeyIsRefusedAndNothingIsStored() {
        // A well-formed Base64 key still maps to error, the result for a key that is not a validly
        // signed licence, and no activation result is recorded.
        LicenseOperationStatus status = addonsManager.addAndActivateLicense("AAAAB3NzaC1yc2EAAAADAQAB", true, false);
        assertEquals(AddRemoveLicenseVerificationResult.error,
                status.getAddRemoveLicenseVerificationResult().get("AAAAB3NzaC1yc2EAAAADAQAB"));
        assertEquals("License could not be verified: it is not a valid signed license",
                AddRemoveLicenseVerificationResult.error.showMassage());
        assertTrue(status.getLicenseActivationResult().isEmpty());

        // An empty key is told apart from a malformed one: it maps to invalidKey rather than
        // error.
        LicenseOperationStatus empty = addonsManager.addAndActivateLicense("", true, false);
        assertEquals(AddRemoveLicenseVerificationResult.invalidKey,
                empty.getAddRemoveLicenseVerificationResult().get(""));

        // Refused keys leave no licence installed and no licence file in the home's etc folder.
        assertFalse(addonsManager.isLicenseInstalled());
        assertFalse(new File(home, "etc/artifactory.lic").exists());
    }

    @Test
    void aSingleNodeTakesOneKeyAtATime() {
        // Adding two keys at once throws straight away, while removal reports its
        // UnsupportedOperationException through the status object instead of throwing.
        assertThrows(UnsupportedOperationException.class,
                () -> addonsManager.addLicenses(Set.of("a", "b"), new LicenseOperationStatus(), false));
        LicenseOperationStatus status = new LicenseOperationStatus();
        addonsManager.removeLicenses(Set.of("a"), status);
        assertInstanceOf(UnsupportedOperationException.class, status.getException());
    }

    @Test
    void theOnlineLicenceServiceRefusesToAttach() {
        Product product = new Product();
        product.setType(Product.Type.COMMERCIAL);
        // The product is commercial and expires one day (86,400,000 ms) after the test runs, so it
        // is not expired when the attach is made.
        product.setExpires(new Date(System.currentTimeMillis() + 86_400_000L));
        License license = new License();
        license.setProducts(Map.of("artifactory", product));
        license.setValidateOnline(true);
        OnlineLicenseValidationService online = context.getBean(OnlineLicenseValidationService.class);
        // With the licence service refusing each request, attaching comes back as
        // licenseDoesNotExist rather than throwing.
        assertEquals(AddRemoveLicenseVerificationResult.licenseDoesNotExist, online.attachLicense("key", license));
        // Once its products are removed, the same licence no longer passes validateLicense and
        // comes back as invalidKey.
        license.setProducts(Map.of());
        assertEquals(AddRemoveLicenseVerificationResult.invalidKey, online.validateLicense("key", license));
    }
}
