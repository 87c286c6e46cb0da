// Stand-in for the server core's web UI: an edit action that runs its callback.
package org.talleto.webapp.actionable.action.callback;

import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;

public class EditCallbackAction extends ItemAction {

    public static final String ACTION_NAME = "Edit";

    private final EditCallBack callback;

    public EditCallbackAction(EditCallBack callback) {
        super(ACTION_NAME);
        this.callback = callback;
    }

    @Override
    public void onAction(ItemEvent evt) {
        callback.onEdit(evt);
    }
}
