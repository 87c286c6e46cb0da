/*
 * Boots the program on a fresh temporary home for each test and takes the GPG key store from its
 * context. The tests save, read, verify and remove a key pair and its passphrase through that
 * store. Two key pairs are made once for the whole class under the same passphrase, so a check can
 * pair a private key with a public key from the other pair. Each test starts from an empty store
 * because both the home and the context are new, and the context is closed after each test.
 */
package org.talleto.addon.common.gpg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.bouncycastle.openpgp.PGPException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.start.Boot;
import org.talleto.start.GpgKeys;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The GPG key store as the program holds it: the bean of the context that the start builds (a plain component, no
 * licence check; no REST resource calls it, the Debian add-on's key panels and the YUM signing do), with key pairs
 * that the test makes.
 */
class GpgKeyStoreTest {

    /**
     * Built once before any test and only read afterwards; both pairs share one passphrase, so a
     * failed verify with other's public key can only come from the keys not belonging together.
     */
    private static GpgKeys pair;
    private static GpgKeys other;

    /**
     * A new directory for each test, so key files written by one test never reach the next.
     */
    @TempDir
    File home;

    private Boot boot;
    private GpgKeyStore keys;

    @BeforeAll
    static void makeKeys() throws Exception {
        pair = new GpgKeys("s3cret");
        other = new GpgKeys("s3cret");
    }

    @BeforeEach
    void start() throws Exception {
        Properties settings = Boot.loadSettings();
        // The program's default settings are loaded first, then only the home is overridden, so
        // every file the store writes lands under the temporary directory.
        settings.setProperty("home", home.getPath());
        boot = new Boot(settings);
        // Taken from the booted context rather than built by hand, so it works with the same
        // configuration service the test reads the passphrase back from.
        keys = boot.getContext().getBean(GpgKeyStore.class);
    }

    @AfterEach
    void stop() {
        boot.getContext().close();
    }

    @Test
    void storesVerifiesAndRemovesTheKeyPairAndItsPassphrase() throws Exception {
        keys.savePublicKey(pair.publicKey);
        keys.savePrivateKey(pair.privateKey);
        keys.savePassPhrase("s3cret");

        // The keys live in etc/security under the home, and that folder must be open to its owner
        // only.
        File security = new File(home, "etc/security");
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(security.toPath())));
        assertEquals(new File(security, "artifactory.gpg.public"), keys.getPublicKeyFile());
        assertEquals(pair.publicKey, Files.readString(keys.getPublicKeyFile().toPath()));
        assertEquals(pair.privateKey, Files.readString(new File(security, "artifactory.gpg.private").toPath()));
        assertEquals(pair.publicKey, keys.getPublicKey());
        assertEquals(pair.privateKey, keys.getPrivateKey());
        assertTrue(keys.hasPublicKey() && keys.hasPrivateKey());
        CentralConfigService config = boot.getContext().getBean(CentralConfigService.class);
        // Reloading shows the passphrase was written to the stored configuration, not just kept in
        // memory.
        config.reloadConfiguration();
        assertEquals("s3cret", config.getDescriptor().getSecurity().getDebianSettings().getPassphrase());
        assertTrue(keys.verify("s3cret"));

        keys.removePublicKey();
        keys.removePrivateKey();
        assertFalse(keys.hasPublicKey() || keys.hasPrivateKey());
        // After removal the two getters differ: the public key reads as null, the private key as
        // an empty string; the security folder stays, now empty.
        assertNull(keys.getPublicKey());
        assertEquals("", keys.getPrivateKey());
        assertArrayEquals(new String[0], security.list());
    }

    @Test
    void refusesTextThatIsNoKeyAndKeepsTheStoredOne() throws Exception {
        keys.savePublicKey(pair.publicKey);
        keys.savePrivateKey(pair.privateKey);

        // A rejected save throws before anything is written, which the last two assertions confirm
        // by finding the first pair unchanged.
        PGPException refused = assertThrows(PGPException.class, () -> keys.savePublicKey("not a key"));
        assertEquals("Fail to verify the public key:not a key.", refused.getMessage());
        // a public key block holds no private key
        refused = assertThrows(PGPException.class, () -> keys.savePrivateKey(pair.publicKey));
        assertEquals("Fail to verify the private key.", refused.getMessage());
        assertEquals(pair.publicKey, keys.getPublicKey());
        assertEquals(pair.privateKey, keys.getPrivateKey());
    }

    @Test
    void verifiesOnlyTheRightPassphraseWithBothKeysOfOnePair() throws Exception {
        // An empty store makes verify return false rather than throw.
        assertFalse(keys.verify("s3cret"));
        keys.savePrivateKey(pair.privateKey);
        // no public key
        assertFalse(keys.verify("s3cret"));
        keys.savePublicKey(other.publicKey);
        // the public key of another pair
        assertFalse(keys.verify("s3cret"));
        keys.savePublicKey(pair.publicKey);
        assertFalse(keys.verify("wrong"));
        assertTrue(keys.verify("s3cret"));
    }
}
