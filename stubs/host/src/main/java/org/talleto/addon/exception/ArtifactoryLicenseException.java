// Stand-in for the server core: licence keys that could not be stored.
package org.talleto.addon.exception;

public class ArtifactoryLicenseException extends Exception {

    public ArtifactoryLicenseException(Throwable cause) {
        super(cause);
    }
}
