// Stand-in for the server core: the REST error of its other package (org.talleto.rest.common.exception.RestException).
package org.talleto.rest.exception;

public class RestException extends org.talleto.rest.common.exception.RestException {
    public RestException(int status, String message) {
        super(status, message);
    }
}
