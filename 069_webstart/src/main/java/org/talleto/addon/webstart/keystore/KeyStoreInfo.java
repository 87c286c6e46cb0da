/*
 * Immutable holder for a keystore file, the password needed to open it, and the alias and password
 * of one key entry in it. addKeyPair reads one supplied by the caller, and getKeyStoreInfo builds
 * one whose name and alias are both the key-pair name.
 */
package org.talleto.addon.webstart.keystore;

import java.io.File;

public class KeyStoreInfo {
    private final File keyStoreFile;
    private final String keyStoreName;
    private final String keyStorePassword;
    private final String alias;
    private final String aliasPassword;

    public KeyStoreInfo(File keyStoreFile, String keyStoreName, String keyStorePassword, String alias, String aliasPassword) {
        this.keyStoreFile = keyStoreFile;
        this.keyStoreName = keyStoreName;
        this.keyStorePassword = keyStorePassword;
        this.alias = alias;
        this.aliasPassword = aliasPassword;
    }

    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    /**
     * Returns the keyStoreName field, which the service uses as the key-pair name.
     */
    public String getKeyPairName() {
        return keyStoreName;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getAlias() {
        return alias;
    }

    public String getAliasPassword() {
        return aliasPassword;
    }
}
