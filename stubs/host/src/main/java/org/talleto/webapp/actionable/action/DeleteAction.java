// Stand-in for the server core's web UI: the delete action of an item.
package org.talleto.webapp.actionable.action;

import org.talleto.webapp.actionable.event.ItemEvent;

public class DeleteAction extends ItemAction {

    public static final String ACTION_NAME = "Delete";

    public DeleteAction() {
        super(ACTION_NAME);
    }

    @Override
    public void onAction(ItemEvent evt) {
    }
}
