// Stand-in for the maker's licence library: a licence that cannot be read or verified.
package org.jalrenor.license.exception;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
