// Stand-in for the maker's client library: opens the key store file a client's certificates are kept in.
package org.jalrenor.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public abstract class KeyStoreProviderFactory {

    /**
     * The key store at the location, of the JVM's default type (or PKCS12), opened with the password.
     *
     * @throws KeyStoreProviderException when no location is given or the file cannot be read as a key store
     */
    public static KeyStoreProvider getProvider(String location, String password) throws KeyStoreProviderException {
        if (location == null || location.trim().isEmpty()) {
            throw new KeyStoreProviderException("No key store location is given", null);
        }
        char[] secret = password == null ? null : password.toCharArray();
        try (InputStream in = new FileInputStream(new File(location))) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, secret);
            return new KeyStoreProvider(keyStore, secret);
        } catch (Exception e) {
            throw new KeyStoreProviderException("Cannot open the key store " + location + ": " + e.getMessage(), e);
        }
    }
}
