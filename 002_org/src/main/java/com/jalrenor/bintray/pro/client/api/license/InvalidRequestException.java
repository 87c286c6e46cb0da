package com.jalrenor.bintray.pro.client.api.license;

/**
 * A request to the license service that cannot be sent as it is.
 */
public class InvalidRequestException extends Exception {

    public InvalidRequestException(String message) {
        super(message);
    }
}
