// Stand-in for the server core: answers 409 with the message.
package org.talleto.rest.exception;

import org.talleto.rest.common.exception.RestException;

public class ConflictException extends RestException {

    public ConflictException(String message) {
        super(409, message);
    }
}
