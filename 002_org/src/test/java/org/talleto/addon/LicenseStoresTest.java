/*
 * JUnit 5 tests of the licence stores over a temporary home: FileLicensePool keeps a single key in
 * etc/artifactory.lic, while LicenseFileStore keeps several keys in
 * etc/artifactory.cluster.license and takes in the single-key file. A third test builds the
 * licence cache from a pool holding a key that cannot pass verification. Each test gets a new home
 * and application context, and the context is closed after it.
 */
package org.talleto.addon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.addon.license.LicenseOperationStatus;
import org.talleto.api.context.ArtifactoryApplicationContext;
import org.talleto.common.ArtifactoryHome;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The licence stores read and write the licence files of the home folder; keys that fail verification are kept
 * out of the licence cache.
 */
class LicenseStoresTest {

    /** A Base64 text with a line break and trailing blanks, as a pasted key looks. */
    private static final String RAW_KEY = Base64.encodeBase64String(new byte[100]).substring(0, 60) + "\n"
            + Base64.encodeBase64String(new byte[100]).substring(60) + "  ";

    @TempDir
    File dir;
    private ArtifactoryHome home;
    private ArtifactoryApplicationContext context;

    @BeforeEach
    void bind() {
        home = new ArtifactoryHome(dir, new Properties());
        context = new ArtifactoryApplicationContext(home, ArtifactoryApplicationContext.SCANNED_PACKAGES);
    }

    @AfterEach
    void close() {
        context.close();
    }

    @Test
    void filePoolKeepsOneNormalizedKeyInTheEtcFolder() throws Exception {
        FileLicensePool pool = new FileLicensePool(home);
        assertTrue(pool.getArtifactoryLicenses().isEmpty());
        // The key is stored in normalized form, so the file content differs from the text passed
        // in, and the pool reads back exactly that stored text.
        pool.addArtifactoryLicenses(Set.of(RAW_KEY));
        String stored = Files.readString(new File(dir, "etc/artifactory.lic").toPath(), StandardCharsets.UTF_8);
        assertNotEquals(RAW_KEY, stored);
        assertEquals(Set.of(stored), pool.getArtifactoryLicenses());
        // hasChange answers true once after the add and then false, because that change was
        // already reported.
        assertTrue(pool.hasChange());
        assertFalse(pool.hasChange());
        // The single-key pool cannot remove keys and throws instead.
        assertThrows(UnsupportedOperationException.class, () -> pool.removeArtifactoryLicenses(Set.of(stored)));
    }

    @Test
    void fileStoreKeepsKeysApartAndTakesInTheLegacyFile() throws Exception {
        String other = Base64.encodeBase64String(new byte[]{1, 2, 3});
        // The legacy single-key file is written first, so the file store has a key to take in when
        // it adds the new ones.
        Files.writeString(new File(dir, "etc/artifactory.lic").toPath(), RAW_KEY);
        LicenseFileStore store = new LicenseFileStore(home);
        // The blank key is dropped: of the two keys passed, only the other one is kept, and the
        // legacy key joins it, giving the two keys asserted below.
        store.addArtifactoryLicenses(Set.of(other, " "));
        Set<String> keys = store.getArtifactoryLicenses();
        assertEquals(2, keys.size());
        // Taking in the legacy key deletes etc/artifactory.lic and writes the cluster file in its
        // place.
        assertFalse(new File(dir, "etc/artifactory.lic").exists());
        assertTrue(new File(dir, "etc/artifactory.cluster.license").exists());
        // The legacy key is found as the one that does not start with the first three characters
        // of the other key's Base64.
        String legacy = keys.stream().filter(k -> !k.startsWith(other.substring(0, 3))).findFirst().get();
        // Removing it leaves one key, so the file store, unlike the pool, supports removal.
        store.removeArtifactoryLicenses(Set.of(legacy));
        assertEquals(1, store.getArtifactoryLicenses().size());
    }

    @Test
    void keysThatFailVerificationStayOutOfTheCache() throws Exception {
        FileLicensePool pool = new FileLicensePool(home);
        pool.addArtifactoryLicenses(Set.of(RAW_KEY));
        LicenseVersioningCacheProvider<LicenseVersioningCache> provider = new LicenseVersioningCacheProvider<>(pool);
        // The predicate accepts everything, so an empty cache shows the key was dropped at
        // verification rather than by the predicate.
        provider.setAvailableValidLicensePredicate((key, product, active, hash) -> true);
        LicenseVersioningCache cache = provider.call();
        assertTrue(cache.validProducts.isEmpty());
        assertTrue(cache.licenseHashes.isEmpty());
        assertNull(cache.activeLicenseKey);
        // The status stored in the cache matches that of a new LicenseOperationStatus, so no
        // activation was recorded.
        assertEquals(new LicenseOperationStatus().getLicenseActivationResult(),
                cache.operationStatus.getLicenseActivationResult());
        // With no usable key stored, the converter blocker still asks to block conversion for this
        // home.
        assertTrue(new ConverterBlockerImpl().shouldBlockConvert(home));
    }
}
