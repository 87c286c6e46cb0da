// Stand-in for the server core: a REST error answering 404 with its message.
package org.talleto.rest.common.exception;

public class NotFoundException extends RestException {
    public NotFoundException(String message) {
        super(404, message);
    }
}
