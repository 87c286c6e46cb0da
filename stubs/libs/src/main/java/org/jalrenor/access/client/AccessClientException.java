// Stand-in for the maker's access library: a refused or failed access call (e.g. a token that does not verify).
package org.jalrenor.access.client;

public class AccessClientException extends RuntimeException {

    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
