package com.jalrenor.bintray.pro.client.api.license;

/**
 * License details that are missing a part the license service needs.
 */
public class InvalidLicenseException extends InvalidRequestException {

    public InvalidLicenseException(String message) {
        super(message);
    }
}
