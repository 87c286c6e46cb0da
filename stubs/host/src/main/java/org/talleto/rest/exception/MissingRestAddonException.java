// Stand-in for the server core: a REST call whose add-on is not licensed (answers 400).
package org.talleto.rest.exception;

import org.talleto.rest.common.exception.RestException;

public class MissingRestAddonException extends RestException {

    public MissingRestAddonException() {
        super(400, "This REST API is available only with a licence");
    }
}
