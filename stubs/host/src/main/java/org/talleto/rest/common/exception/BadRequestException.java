// Stand-in for the server core: a REST error answering 400 with its message.
package org.talleto.rest.common.exception;

public class BadRequestException extends RestException {
    public BadRequestException(String message) {
        super(400, message);
    }
}
