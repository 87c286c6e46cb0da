// Stand-in for the server core: a transaction that is closed already (answers 400 with the message).
package org.talleto.rest.common.exception;

public class AlreadyClosedException extends RestException {

    public AlreadyClosedException(String message) {
        super(400, message);
    }
}
