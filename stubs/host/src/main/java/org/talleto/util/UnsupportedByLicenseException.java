// Stand-in for the server core: the installed licence does not allow the operation.
package org.talleto.util;

public class UnsupportedByLicenseException extends RuntimeException {

    public UnsupportedByLicenseException(String message) {
        super(message);
    }
}
