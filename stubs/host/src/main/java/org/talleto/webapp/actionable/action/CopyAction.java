// Stand-in for the server core's web UI: the repository browser's copy action (its name and style).
package org.talleto.webapp.actionable.action;

import org.talleto.webapp.actionable.event.ItemEvent;

public abstract class CopyAction extends ItemAction {

    public static final String ACTION_NAME = "Copy";

    protected CopyAction() {
        super(ACTION_NAME);
    }

    @Override
    public abstract void onAction(ItemEvent evt);
}
