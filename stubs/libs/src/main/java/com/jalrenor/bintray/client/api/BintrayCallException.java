// Stand-in for the maker's distribution-service client: an HTTP call that the service answered with an error status.
package com.jalrenor.bintray.client.api;

import java.io.IOException;

public class BintrayCallException extends IOException {

    private final int statusCode;
    private final String reason;

    public BintrayCallException(int statusCode, String reason, String message) {
        super(message);
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReason() {
        return reason;
    }
}
