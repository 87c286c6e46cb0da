// Stand-in for the maker's licence-service client: an activation key that could not be validated.
package com.jalrenor.bintray.pro.client.api.exception;

public class ActivationKeyValidationException extends Exception {

    public ActivationKeyValidationException(String message) {
        super(message);
    }
}
