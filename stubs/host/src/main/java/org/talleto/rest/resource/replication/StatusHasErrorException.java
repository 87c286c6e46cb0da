// Stand-in for the server core: a failure that carries the status holder it was recorded in.
package org.talleto.rest.resource.replication;

import org.talleto.api.common.BasicStatusHolder;

public class StatusHasErrorException extends Exception {

    private final BasicStatusHolder status;

    public StatusHasErrorException(BasicStatusHolder status) {
        super(status.getStatusMsg());
        this.status = status;
    }

    public BasicStatusHolder getStatus() {
        return status;
    }
}
