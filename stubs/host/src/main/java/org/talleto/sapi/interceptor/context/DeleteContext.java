// Stand-in for the server core: how an item came to be deleted (by a move or not), as the storage interceptors see it.
package org.talleto.sapi.interceptor.context;

public class DeleteContext {

    private final boolean triggeredByMove;

    public DeleteContext(boolean triggeredByMove) {
        this.triggeredByMove = triggeredByMove;
    }

    public boolean isTriggeredByMove() {
        return triggeredByMove;
    }
}
