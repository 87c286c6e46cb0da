/*
 * Contract for keeping one GPG key pair and its passphrase. Each key can be saved, read, checked
 * for and removed separately, and verify tests a passphrase against both keys.
 */
package org.talleto.addon.common.gpg;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

public interface GpgKeyStore {
    File getPublicKeyFile();

    @Nullable
    String getPublicKey() throws IOException;

    void savePrivateKey(String privateKey) throws Exception;

    void savePublicKey(String publicKey) throws Exception;

    void savePassPhrase(String passphrase);

    boolean hasPrivateKey();

    String getPrivateKey() throws IOException;

    void removePublicKey();

    void removePrivateKey();

    boolean verify(String passphrase);

    boolean hasPublicKey();
}
