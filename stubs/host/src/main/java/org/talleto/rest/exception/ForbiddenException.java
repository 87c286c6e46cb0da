// Stand-in for the server core: answers 403 with the message.
package org.talleto.rest.exception;

import org.talleto.rest.common.exception.RestException;

public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(403, message);
    }
}
