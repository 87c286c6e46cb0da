// Stand-in for the maker's client library: a key store that cannot be opened.
package org.jalrenor.client.util;

public class KeyStoreProviderException extends Exception {

    public KeyStoreProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
