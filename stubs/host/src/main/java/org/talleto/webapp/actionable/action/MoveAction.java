// Stand-in for the server core's web UI: the repository browser's move action (its name and style).
package org.talleto.webapp.actionable.action;

import org.talleto.webapp.actionable.event.ItemEvent;

public abstract class MoveAction extends ItemAction {

    public static final String ACTION_NAME = "Move";

    protected MoveAction() {
        super(ACTION_NAME);
    }

    @Override
    public abstract void onAction(ItemEvent evt);
}
