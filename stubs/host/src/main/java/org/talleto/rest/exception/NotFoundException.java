// Stand-in for the server core: answers 404 with the message.
package org.talleto.rest.exception;

import org.talleto.rest.common.exception.RestException;

public class NotFoundException extends RestException {

    public NotFoundException(String message) {
        super(404, message);
    }
}
