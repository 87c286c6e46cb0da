/*
 * Keeps a GPG public and private key as text files in the security folder under the home's etc
 * directory, and keeps the passphrase in the Debian settings of the central configuration. Saving
 * a key first validates it with GpgSigner, so a rejected key leaves the existing files untouched.
 * After that it creates the folder if needed and overwrites the file. A missing public key reads
 * as null but a missing private key reads as an empty string, and the has- methods turn both, and
 * read errors, into false. verify ties the stored pieces together by signing random content and
 * checking the signature.
 */
package org.talleto.addon.common.gpg;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.debian.DebianSettings;
import org.talleto.security.crypto.CryptoHelper;
import org.talleto.util.StringInputStream;
import org.bouncycastle.openpgp.PGPException;
import org.jalrenor.repomd.util.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GpgKeyStoreImpl implements GpgKeyStore {

    private static final Logger log = LoggerFactory.getLogger(GpgKeyStoreImpl.class);
    public static final String PUBLIC_KEY_FILE_NAME = "artifactory.gpg.public";
    public static final String PRIVATE_KEY_FILE_NAME = "artifactory.gpg.private";
    /**
     * Injected by Spring and used only by savePassPhrase to read and persist the configuration.
     */
    @Autowired
    private CentralConfigService centralConfigService;

    @Override
    public File getPublicKeyFile() {
        // The path is built anew on each call from the current home, and both key files share the
        // security subfolder that createSecurityFolder makes.
        return new File(ArtifactoryHome.get().getHaAwareEtcDir(), "security/" + PUBLIC_KEY_FILE_NAME);
    }

    @Nullable
    @Override
    public String getPublicKey() throws IOException {
        File file = getPublicKeyFile();
        // A missing file yields null rather than an exception, and hasPublicKey treats that null
        // as no key.
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        } else {
            log.debug("Fail to return public GPG file, file doesn't exists");
            return null;
        }
    }

    @Override
    public void savePublicKey(String publicKey) throws Exception {
        // Validation runs before any filesystem change, so an invalid key throws PGPException and
        // the current file stays as it was.
        validatePublicKey(publicKey);
        File securityFolder = createSecurityFolder();
        CryptoHelper.checkPermissionsOnSecurityFolder(securityFolder);
        File file = getPublicKeyFile();
        // An existing file is overwritten below; only an absent file that createNewFile cannot
        // create is an error.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Failed creating public key file: " + file.getAbsolutePath());
        }
        FileUtils.write(file, publicKey);
        // The folder check runs again after writing, while savePrivateKey runs it only before
        // writing.
        CryptoHelper.checkPermissionsOnSecurityFolder(securityFolder);
        log.info("Successfully updated GPG public key");
    }

    @Override
    public void savePrivateKey(String privateKey) throws Exception {
        validatePrivateKey(privateKey);
        File securityFolder = createSecurityFolder();
        CryptoHelper.checkPermissionsOnSecurityFolder(securityFolder);
        File file = getPrivateKeyFile();
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Failed creating private key file: " + file.getAbsolutePath());
        }
        FileUtils.write(file, privateKey);
        log.info("Successfully updated GPG private key");
    }

    private File createSecurityFolder() throws IOException {
        File securityFolder = new File(ArtifactoryHome.get().getHaAwareEtcDir(), "security");
        // Permissions are set only when this method creates the folder; an existing folder is left
        // as found and only checked by the callers.
        if (!securityFolder.exists()) {
            FileUtils.forceMkdir(securityFolder);
            CryptoHelper.setPermissionsOnSecurityFolder(securityFolder);
        }
        return securityFolder;
    }

    @Override
    public void savePassPhrase(String passphrase) {
        // The passphrase goes into the central configuration, not into a file next to the keys.
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        DebianSettings debianSettings = mutableDescriptor.getSecurity().getDebianSettings();
        // A configuration without Debian settings gets a fresh object, so the first saved
        // passphrase also creates that section.
        if (debianSettings == null) {
            debianSettings = new DebianSettings();
        }
        debianSettings.setPassphrase(passphrase);
        SecurityDescriptor securityDescriptor = mutableDescriptor.getSecurity();
        securityDescriptor.setDebianSettings(debianSettings);
        // Saving and reloading makes the new passphrase part of the active configuration.
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
        log.info("Successfully updated GPG passphrase");
    }

    @Override
    public boolean hasPrivateKey() {
        try {
            // A missing file reads as an empty string, so a missing, empty or unreadable file all
            // count as no private key.
            return StringUtils.isNotEmpty(getPrivateKey());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getPrivateKey() throws IOException {
        File file = getPrivateKeyFile();
        if (file.exists()) {
            return FileUtils.readFileToString(file);
        }
        // Returns an empty string here, unlike getPublicKey, which returns null.
        return "";
    }

    @Override
    public void removePublicKey() {
        File publicKeyFile = getPublicKeyFile();
        if (publicKeyFile.exists()) {
            publicKeyFile.delete();
            log.info("Public key was deleted");
        }
    }

    @Override
    public void removePrivateKey() {
        // Goes through hasPrivateKey, so an empty or unreadable file is left in place.
        if (hasPrivateKey()) {
            getPrivateKeyFile().delete();
            log.info("Private key was deleted");
        }
    }

    @Override
    public boolean verify(String passphrase) {
        // Sign random content with the private key and check the signature against the public key
        String content = RandomStringUtils.random(20);
        try {
            String signature = GpgSigner.signFile(getPrivateKey(), passphrase, new StringInputStream(content));
            // A true result means a signature made with the stored private key and this passphrase
            // checked out against the stored public key over the same 20 random characters.
            return GpgSigner.verifyFile(getPublicKey(), signature, new StringInputStream(content));
        } catch (Exception e) {
            // Any failure in signing or checking, including missing keys, ends up here and makes
            // verify return false.
            log.warn("Errors while verifying GPG signing: {}", e.getMessage());
        }
        return false;
    }

    @Override
    public boolean hasPublicKey() {
        try {
            return StringUtils.isNotEmpty(getPublicKey());
        } catch (IOException e) {
            return false;
        }
    }

    private File getPrivateKeyFile() {
        return new File(ArtifactoryHome.get().getHaAwareEtcDir(), "security/" + PRIVATE_KEY_FILE_NAME);
    }

    private void validatePrivateKey(String privateKey) throws Exception {
        if (!GpgSigner.verifyPrivateKey(privateKey)) {
            String message = "Fail to verify the private key.";
            log.info(message);
            throw new PGPException(message);
        }
    }

    private void validatePublicKey(String publicKey) throws Exception {
        if (!GpgSigner.verifyPublicKey(publicKey)) {
            // The public key text goes into the message, while validatePrivateKey never includes
            // the private key text.
            String message = "Fail to verify the public key:" + publicKey + ".";
            log.info(message);
            throw new PGPException(message);
        }
    }
}
