/*
 * Contract for managing one stored signing keystore, its password and its key pairs, with export
 * and import taken from ImportableExportable. The methods that add, remove or re-protect entries,
 * set the password, import, or remove the store carry @Lock, while the queries do not.
 */
package org.talleto.addon.webstart.keystore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.talleto.api.config.ImportableExportable;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.sapi.common.Lock;

public interface KeyStoreService extends ImportableExportable {

    @Lock
    void addKeyPair(KeyStoreInfo keyStoreInfo) throws IOException;

    @Lock
    void addCertificateAndPrivate(PrivateKey privateKey, Certificate certificate, String alias);

    /**
     * In DbKeyStoreService the argument is treated as a key-pair name, and the result points to a
     * file holding the whole store.
     */
    KeyStoreInfo getKeyStoreInfo(String keyStoreName);

    boolean hasKeyPair(String keyPairName);

    List<String> getKeyPairNames();

    @Lock
    boolean removeKeyPair(String keyPairName);

    @Lock
    void setKeyStorePassword(String password);

    boolean keyStoreExists();

    boolean keyStorePasswordExists();

    KeyStore loadKeyStore();

    String getKeyStorePassword();

    void exportTo(ExportSettings settings);

    @Lock
    void importFrom(ImportSettings settings);

    @Lock
    void removeKeyStore();

}
