/*
 * Keeps a single JKS keystore as a config blob named "keystore" in ConfigsService, and keeps its
 * password in the central config's signing-keys settings, which are decrypted when read. Each
 * change loads the blob with the stored password, edits it in memory and writes it back through
 * saveKeyStoreToDb. That method rewrites both the bytes and the password, then saves and reloads
 * the central config. Removing a key pair or the whole store also clears key-pair references held
 * by virtual repository descriptors. Most operations need both the blob and the password to exist,
 * while export and import move only the raw bytes and import leaves the stored password as it is.
 */
package org.talleto.addon.webstart.keystore;

import com.google.common.base.Strings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.MutableStatusHolder;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.signingkeys.SigningKeysSettings;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.sapi.common.RepositoryRuntimeException;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.storage.fs.service.ConfigsService;
import org.jalrenor.security.common.CredsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DbKeyStoreService implements KeyStoreService {
    private static final Logger log = LoggerFactory.getLogger(DbKeyStoreService.class);

    /**
     * Serves both as the config name of the stored bytes and as the export subdirectory; with
     * KEYSTORE_FILE_NAME the exported file ends up at keystore/keystore under the base dir.
     */
    private static final String KEYSTORE_DIR_NAME = "keystore";
    private static final String KEYSTORE_FILE_NAME = "keystore";

    @Autowired
    private ConfigsService configsService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public void addKeyPair(KeyStoreInfo keyStoreInfo) throws IOException {
        assertKeyStoreExistAndHasPassword();
        File keyStoreFile = keyStoreInfo.getKeyStoreFile();
        if (!keyStoreFile.exists()) {
            throw new IOException("KeyStore file doesn't exist: " + keyStoreFile.getAbsolutePath());
        }
        if (StringUtils.isBlank(keyStoreInfo.getKeyPairName())) {
            throw new IllegalArgumentException("Key-Pair name cannot be empty");
        }
        // hasKeyPair loads the stored keystore a separate time, only to reject a duplicate name
        // before the user's file is opened.
        if (hasKeyPair(keyStoreInfo.getKeyPairName())) {
            throw new IllegalArgumentException("Key-Pair named '" + keyStoreInfo.getKeyPairName() + "' already exists.");
        }
        KeyStore userKeyStore = KeyStoreHelper.loadKeyStore(keyStoreInfo.getKeyStoreFile(), keyStoreInfo.getKeyStorePassword());
        String alias = keyStoreInfo.getAlias();
        // A wrong alias password surfaces as IllegalArgumentException from KeyStoreHelper, and an
        // alias missing from the file yields a null key, per the KeyStore API.
        Key aliasKey = KeyStoreHelper.getAliasKey(userKeyStore, alias, keyStoreInfo.getAliasPassword());
        Certificate[] certificates = KeyStoreHelper.getAliasCertificateChain(userKeyStore, alias);

        try {
            KeyStore keyStore = loadKeyStore();
            // The entry is protected with the store password rather than the user's alias
            // password; changePassword relies on every entry sharing the store password.
            keyStore.setKeyEntry(keyStoreInfo.getKeyPairName(), aliasKey, getKeyStorePassword().toCharArray(),
                    certificates);
            saveKeyStoreToDb(keyStore, getKeyStorePassword());
            // Remove temporary key store -> next time client will request it, it will recreate it.
            File signingKeyStoreFile = getSigningKeyStoreFile(keyStoreInfo.getKeyPairName(), ArtifactoryHome.get());
            if (signingKeyStoreFile.exists()) {
                FileUtils.forceDelete(signingKeyStoreFile);
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to add alias to key store: " + e.getMessage(), e);
        }
    }

    @Override
    public void addCertificateAndPrivate(PrivateKey privateKey, Certificate certificate, String alias) {
        String keyStorePassword;
        KeyStore keyStore;

        if (!keyStoreExists()) {
            // A first certificate creates the store with a generated 16-character password, which
            // the caller never has to supply.
            keyStorePassword = CredsUtils.generatePassword(16).toString();
            keyStore = KeyStoreHelper.newKeyStore(keyStorePassword);
            // The password is saved here before any bytes exist, and saveKeyStoreToDb saves it
            // again after the entry is written.
            saveKeyStorePassword(keyStorePassword);
        } else {
            // If the blob exists but no password is set, loadKeyStore rejects the blank password
            // with IllegalArgumentException.
            keyStorePassword = getKeyStorePassword();
            keyStore = loadKeyStore();
        }

        try {
            // Per the KeyStore API, an existing entry under the same alias is replaced, not
            // duplicated.
            keyStore.setKeyEntry(alias, privateKey, keyStorePassword.toCharArray(),
                    new Certificate[]{certificate});
            saveKeyStoreToDb(keyStore, keyStorePassword);
        } catch (KeyStoreException e) {
            log.error("Failed to insert certificate into KeyStore. {}", e.getMessage());
            log.debug("Failed to insert certificate into KeyStore.", e);
            throw new RuntimeException("Certificate could not be added to the KeyStore.", e);
        }
    }

    @Override
    public boolean keyStoreExists() {
        // Existence means only that the config blob is present; the password is checked separately
        // by keyStorePasswordExists.
        return configsService.hasConfig(KEYSTORE_DIR_NAME);
    }

    @Override
    public boolean keyStorePasswordExists() {
        // Both a missing signing-keys section (null) and an empty stored value count as no
        // password.
        return !Strings.isNullOrEmpty(getKeyStorePassword());
    }

    @Override
    public boolean hasKeyPair(String keyPairName) {
        // Store state is checked before the argument, so a missing store raises
        // IllegalStateException even for a blank name.
        assertKeyStoreExistAndHasPassword();
        if (StringUtils.isBlank(keyPairName)) {
            throw new IllegalArgumentException("KeyPair name cannot be empty");
        }
        try {
            KeyStore keyStore = loadKeyStore();
            return keyStore.containsAlias(keyPairName);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to read keystore: " + e.getMessage(), e);
        }
    }

    @Override
    public List<String> getKeyPairNames() {
        // Unlike hasKeyPair, a missing store or password yields an empty list instead of an
        // exception.
        if (!keyStoreExists() || !keyStorePasswordExists()) {
            return Collections.emptyList();
        }
        KeyStore keyStore = loadKeyStore();
        return KeyStoreHelper.getAliases(keyStore);
    }

    @Override
    public boolean removeKeyPair(String keyPairName) {
        assertKeyStoreExistAndHasPassword();
        if (StringUtils.isBlank(keyPairName)) {
            throw new IllegalArgumentException("KeyPair name cannot be empty");
        }
        // Returns false with nothing written when the name is unknown; the central config is not
        // touched in that case.
        if (!hasKeyPair(keyPairName)) {
            return false;
        }
        try {
            KeyStore keyStore = loadKeyStore();
            keyStore.deleteEntry(keyPairName);
            saveKeyStoreToDb(keyStore, getKeyStorePassword());
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to remove key pair: " + e.getMessage(), e);
        }
        // Once the entry is gone, every virtual repository that named this key pair loses the
        // reference, and its live instance is undeployed at its root path.
        boolean centralConfigChanged = false;
        MutableCentralConfigDescriptor centralConfigDescriptor = centralConfigService.getMutableDescriptor();
        Map<String, VirtualRepoDescriptor> virtualRepos = centralConfigDescriptor.getVirtualRepositoriesMap();
        for (VirtualRepoDescriptor virtualRepoDescriptor : virtualRepos.values()) {
            if (keyPairName.equals(virtualRepoDescriptor.getKeyPair())) {
                String repoKey = virtualRepoDescriptor.getKey();
                log.debug("Removing key entry '{}' from virtual repository '{}'", keyPairName, repoKey);
                virtualRepoDescriptor.removeKeyPair();
                centralConfigChanged = true;
                VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
                if (virtualRepo != null) {
                    // An empty path addresses the repository root.
                    RepoPath repoPath = InternalRepoPathFactory.create(repoKey, "");
                    virtualRepo.undeploy(new DeleteContext(repoPath));
                }
            }
        }
        // The central config is saved and reloaded once, and only when at least one repository
        // referenced the key pair.
        if (centralConfigChanged) {
            centralConfigService.saveEditedDescriptorAndReload(centralConfigDescriptor);
        }
        return true;
    }

    /**
     * Returns a file holding the whole stored keystore, not just the named pair. It is rewritten in
     * the temp work dir under the key-pair name on every call. Store and entry share
     * one password, so both password fields carry it. The name is not checked against the store's
     * aliases.
     */
    @Override
    public KeyStoreInfo getKeyStoreInfo(String keyPairName) {
        assertKeyStoreExistAndHasPassword();
        if (StringUtils.isBlank(keyPairName)) {
            throw new IllegalArgumentException("KeyStore name cannot be empty");
        }
        FileOutputStream keyStoreFileOut = null;
        try {
            ArtifactoryHome artifactoryHome = ContextHelper.get().getArtifactoryHome();
            // File in temp
            File keyStoreFile = getSigningKeyStoreFile(keyPairName, artifactoryHome);

            // The same password serves as store and entry password, matching how addKeyPair and
            // addCertificateAndPrivate protect entries.
            String storePassword = getKeyStorePassword();
            //Write the stored keystore to the temp file, replacing any earlier copy.
            KeyStore keyStore = loadKeyStore();
            // Opening a FileOutputStream truncates any earlier copy at this path, so the file
            // always mirrors the current stored keystore.
            keyStoreFileOut = new FileOutputStream(keyStoreFile);
            keyStore.store(keyStoreFileOut, storePassword.toCharArray());

            // The key-pair name is passed both as the store name and as the alias, so callers read
            // the entry under that name.
            return new KeyStoreInfo(keyStoreFile, keyPairName, storePassword, keyPairName, storePassword);

        } catch (IOException e) {
            // I/O failures become RepositoryRuntimeException; other store errors, such as a bad
            // password, are wrapped in a plain RuntimeException.
            throw new RepositoryRuntimeException("Failed to create keystore file", e);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize keystore: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(keyStoreFileOut);
        }
    }

    private File getSigningKeyStoreFile(String keyPairName, ArtifactoryHome artifactoryHome) {
        // The key-pair name is used directly as the file name, so addKeyPair and getKeyStoreInfo
        // address the same temp file.
        return new File(artifactoryHome.getTempWorkDir(), keyPairName);
    }

    @Override
    public void removeKeyStore() {
        if (!keyStoreExists()) {
            //There's nothing to do, keystore doesn't exist
            return;
        }

        // Clears the stored password, which saves and reloads the config, and then deletes the
        // blob.
        removeKeyStoreFromDb();

        boolean centralConfigChanged = false;
        MutableCentralConfigDescriptor centralConfigDescriptor = centralConfigService.getMutableDescriptor();
        Map<String, VirtualRepoDescriptor> virtualRepos = centralConfigDescriptor.getVirtualRepositoriesMap();
        for (VirtualRepoDescriptor virtualRepo : virtualRepos.values()) {
            // Unlike removeKeyPair, any non-blank key-pair reference is cleared, whatever its
            // name, and no repository is undeployed.
            if (StringUtils.isNotBlank(virtualRepo.getKeyPair())) {
                log.debug("Removing key entry '{}' from virtual repository '{}'", virtualRepo.getKeyPair(),
                        virtualRepo.getKey());
                virtualRepo.removeKeyPair();
                centralConfigChanged = true;
            }
        }
        if (centralConfigChanged) {
            centralConfigService.saveEditedDescriptorAndReload(centralConfigDescriptor);
        }
    }

    /**
     * The keystore is serialized with the given password, stored under "keystore" with the current
     * time, and then the password is persisted. Each call therefore saves and reloads the central
     * config, even when the password is unchanged.
     */
    private void saveKeyStoreToDb(KeyStore keyStore, String password) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            keyStore.store(out, password.toCharArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize keystore: " + e.getMessage(), e);
        }
        byte[] keyStoreBytes = out.toByteArray();
        configsService
                .addOrUpdateConfig(KEYSTORE_DIR_NAME, new ByteArrayInputStream(keyStoreBytes), keyStoreBytes.length,
                        System.currentTimeMillis());

        saveKeyStorePassword(password);
    }

    private void saveKeyStorePassword(String password) {
        MutableCentralConfigDescriptor mutableDescriptor = centralConfigService.getMutableDescriptor();
        SecurityDescriptor securityDescriptor = mutableDescriptor.getSecurity();
        SigningKeysSettings signingKeysSettings = securityDescriptor.getSigningKeysSettings();
        // The signing-keys section is created the first time a password is stored.
        if (signingKeysSettings == null) {
            signingKeysSettings = new SigningKeysSettings();
        }
        // The value is stored as given; getKeyStorePassword passes it through decryptIfNeeded on
        // the way back.
        signingKeysSettings.setKeyStorePassword(password);
        securityDescriptor.setSigningKeysSettings(signingKeysSettings);
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
        log.info("Successfully updated Key Store password");
    }

    @Override
    public KeyStore loadKeyStore() {
        // When no password is set this fails inside KeyStoreHelper with IllegalArgumentException,
        // because a blank password is rejected before any bytes are read.
        return loadKeyStore(getKeyStorePassword());
    }

    private KeyStore loadKeyStore(String password) {
        // The stream is closed by KeyStoreHelper.loadKeyStore in every path.
        InputStream keyStoreDataStream = getKeyStoreInputStream();
        return KeyStoreHelper.loadKeyStore(keyStoreDataStream, password);
    }

    private InputStream getKeyStoreInputStream() {
        return configsService.getStreamConfig(KEYSTORE_DIR_NAME);
    }

    @Override
    public String getKeyStorePassword() {
        SigningKeysSettings signingKeysSettings = centralConfigService
                .getDescriptor()
                .getSecurity()
                .getSigningKeysSettings();

        // Null when the signing-keys section is absent; otherwise the stored value goes through
        // decryptIfNeeded with the application home.
        return signingKeysSettings == null ? null
                : CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), signingKeysSettings.getKeyStorePassword());
    }

    @Override
    public void setKeyStorePassword(String password) {
        // There are three cases. With no blob, a new empty store is created. With a blob but no
        // password, the blob is loaded with the given password, so a wrong password raises
        // IllegalArgumentException, and it is saved unchanged. With both, every entry is rebuilt
        // under the new password.
        if (!keyStoreExists()) {
            // Create and save keystore
            KeyStore keyStore = KeyStoreHelper.newKeyStore(password);
            saveKeyStoreToDb(keyStore, password);
        } else if (!keyStorePasswordExists()) {
            // Validate existing keystore can be loaded with given password
            KeyStore keyStore = loadKeyStore(password);
            saveKeyStoreToDb(keyStore, password);
        } else {
            KeyStore keyStore = loadKeyStore();
            String currentPassword = getKeyStorePassword();
            // changePassword needs each entry's key to be recoverable with the current store
            // password.
            KeyStore newKeyStore = KeyStoreHelper.changePassword(keyStore, currentPassword, password);
            saveKeyStoreToDb(newKeyStore, password);
        }
    }

    private void assertKeyStoreExistAndHasPassword() {
        if (!keyStoreExists()) {
            throw new IllegalStateException(
                    "Key store doesn't exist. Set global keystore password to create it.");
        }
        if (!keyStorePasswordExists()) {
            throw new IllegalStateException("Key store exist but its password is not set.");
        }
    }

    private void removeKeyStoreFromDb() {
        // The password is cleared before the blob is deleted; import also uses this path when no
        // file is present.
        saveKeyStorePassword(null);
        configsService.deleteConfig(KEYSTORE_DIR_NAME);
    }

    @Override
    public void exportTo(ExportSettings settings) {
        MutableStatusHolder statusHolder = settings.getStatusHolder();
        if (!keyStoreExists()) {
            log.debug("Keystore doesn't exist. Nothing to export.");
            return;
        }

        File keyStoreDir = new File(settings.getBaseDir(), KEYSTORE_DIR_NAME);
        // An incremental export deletes the previous keystore dir so a fresh copy is written.
        if (keyStoreDir.exists() && settings.isIncremental()) {
            FileUtils.deleteQuietly(keyStoreDir);
        }

        if (!keyStoreDir.isDirectory() && !keyStoreDir.mkdirs()) {
            // The failure is only recorded in the status holder; the method goes on to the copy.
            statusHolder.error("Failed to create keystore dir '" + keyStoreDir.getAbsolutePath() + "'", log);
        }

        OutputStream fos = null;
        InputStream in = null;
        try {
            File keyStoreFile = new File(keyStoreDir, KEYSTORE_FILE_NAME);
            fos = new BufferedOutputStream(new FileOutputStream(keyStoreFile));
            in = getKeyStoreInputStream();
            // The exported bytes stay protected by the store password, which is not exported.
            IOUtils.copy(in, fos);
        } catch (Exception e) {
            // Only the message is recorded; the exception itself is not passed to the status
            // holder.
            statusHolder.error("Failed to create keystore.", log);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public void importFrom(ImportSettings settings) {
        MutableStatusHolder status = settings.getStatusHolder();
        File baseDir = settings.getBaseDir();
        File keyStoreFile = new File(baseDir, KEYSTORE_DIR_NAME + "/" + KEYSTORE_FILE_NAME);
        // A missing keystore file in the import base dir is treated as "no keystore", so the
        // current blob and password are removed.
        if (!keyStoreFile.isFile()) {
            status.status("Keystore file doesn't exists. Deleting existing keystore!", log);
            removeKeyStoreFromDb();
            return;
        }
        try(FileInputStream fis = new FileInputStream(keyStoreFile)) {
            // Only the bytes are replaced; the stored password is left as it is, which is why the
            // user is warned to set it manually.
            configsService
                    .addOrUpdateConfig(KEYSTORE_DIR_NAME, fis, keyStoreFile.length(), System.currentTimeMillis());
            status.warn("Keystore file uploaded but user has to set the password manually in the key store management page.", log);
        } catch (Exception e) {
            status.error("Failed to import keystore file '" + keyStoreFile + "'", e, log);
        }
    }
}
