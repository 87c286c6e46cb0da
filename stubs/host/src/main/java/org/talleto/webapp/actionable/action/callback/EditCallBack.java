// Stand-in for the server core's web UI: what an edit action of an item runs.
package org.talleto.webapp.actionable.action.callback;

import java.io.Serializable;

import org.talleto.webapp.actionable.event.ItemEvent;

public interface EditCallBack extends Serializable {

    void onEdit(ItemEvent e);
}
