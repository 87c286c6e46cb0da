// Stand-in for the maker's crypto library: a failure of a crypto operation (a bad key, a bad signature format).
package org.jalrenor.security.crypto.exception;

public class CryptoRuntimeException extends RuntimeException {

    public CryptoRuntimeException(String message) {
        super(message);
    }

    public CryptoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
