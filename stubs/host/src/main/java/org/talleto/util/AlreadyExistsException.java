// Stand-in for the server core: an item to be created exists already; answers 409 with the message.
package org.talleto.util;

import org.talleto.rest.exception.ConflictException;

public class AlreadyExistsException extends ConflictException {

    public AlreadyExistsException(String message) {
        super(message);
    }
}
