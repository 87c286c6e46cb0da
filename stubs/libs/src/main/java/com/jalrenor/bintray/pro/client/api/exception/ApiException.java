// Stand-in for the maker's licence-service client: a failed call to the service.
package com.jalrenor.bintray.pro.client.api.exception;

public class ApiException extends Exception {

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
