// Stand-in for the server core: the HTTP status a status holder's outcome is answered with.
package org.talleto.request;

import org.talleto.common.MutableStatusHolder;

public class ResponseWithStatusHolderMapper {

    private final MutableStatusHolder statusHolder;

    public ResponseWithStatusHolderMapper(MutableStatusHolder statusHolder) {
        this.statusHolder = statusHolder;
    }

    /**
     * The holder's status when it is an error status, else 500 for an exception, else 400 (warnings).
     */
    public int getStatusCode(Throwable exception) {
        if (statusHolder.getStatusCode() >= 400) {
            return statusHolder.getStatusCode();
        }
        return exception != null ? 500 : 400;
    }
}
