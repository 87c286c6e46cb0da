// Stand-in for the server core's web UI: a delete action that runs its callback.
package org.talleto.webapp.actionable.action.callback;

import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.event.ItemEvent;

public class DeleteCallbackAction extends DeleteAction {

    private final DeleteCallback callback;

    public DeleteCallbackAction(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAction(ItemEvent evt) {
        callback.onDelete(evt);
    }
}
