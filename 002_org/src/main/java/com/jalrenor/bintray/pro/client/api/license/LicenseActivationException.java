package com.jalrenor.bintray.pro.client.api.license;

/**
 * Indicates a problem exists when trying to communicate with the license service
 */
public class LicenseActivationException extends Exception {

    public enum ErrorType {
        licenseInUse,
        licenseNotExists,
        licenseIsBlacklisted,
        serviceUnavailable,
        error
    }

    private ErrorType errorType;

    public LicenseActivationException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
