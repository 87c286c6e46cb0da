// Stand-in for the maker's client library: a key store loaded from a file, with its password.
package org.jalrenor.client.util;

import java.security.KeyStore;

public class KeyStoreProvider {

    private final KeyStore keyStore;
    private final char[] password;

    public KeyStoreProvider(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getPassword() {
        return password;
    }
}
