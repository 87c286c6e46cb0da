// Stand-in for the server core: a REST request that the user may not make (403).
package org.talleto.rest.exception;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(403, message);
    }
}
