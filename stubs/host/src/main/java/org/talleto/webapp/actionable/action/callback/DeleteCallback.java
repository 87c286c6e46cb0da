// Stand-in for the server core's web UI: what a delete action of an item runs.
package org.talleto.webapp.actionable.action.callback;

import java.io.Serializable;

import org.talleto.webapp.actionable.event.ItemEvent;

public interface DeleteCallback extends Serializable {

    void onDelete(ItemEvent e);
}
