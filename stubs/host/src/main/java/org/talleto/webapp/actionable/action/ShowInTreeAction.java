// Stand-in for the server core's web UI: shows the item in the repository tree (no tree in the stand-in).
package org.talleto.webapp.actionable.action;

import org.talleto.webapp.actionable.event.ItemEvent;

public class ShowInTreeAction extends ItemAction {

    public ShowInTreeAction() {
        super("Show In Tree");
    }

    @Override
    public void onAction(ItemEvent evt) {
    }
}
