// Stand-in for the server core: answers 403 with the message.
package org.talleto.rest.exception;

import org.talleto.rest.common.exception.RestException;

public class ForbiddenWebAppException extends RestException {

    public ForbiddenWebAppException() {
        this("Forbidden");
    }

    public ForbiddenWebAppException(String message) {
        super(403, message);
    }
}
