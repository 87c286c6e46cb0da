// Stand-in for the server core: answers 400 with the message.
package org.talleto.rest.exception;

import org.talleto.rest.common.exception.RestException;

public class BadRequestException extends RestException {

    public BadRequestException(String message) {
        super(400, message);
    }
}
