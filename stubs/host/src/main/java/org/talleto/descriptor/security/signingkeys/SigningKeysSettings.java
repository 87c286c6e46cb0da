// Stand-in for the server core: the settings of the key pair the server signs metadata with (its passphrase) and the
// password of the key store of signing key pairs.
package org.talleto.descriptor.security.signingkeys;

public class SigningKeysSettings {

    private String passphrase;

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    private String keyStorePassword;

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
