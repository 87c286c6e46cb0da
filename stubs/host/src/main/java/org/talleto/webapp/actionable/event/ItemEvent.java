// Stand-in for the server core's web UI: an action done on an item of the tree or a table.
package org.talleto.webapp.actionable.event;

import org.talleto.webapp.actionable.RepoAwareActionableItemBase;

public class ItemEvent {

    private final RepoAwareActionableItemBase source;

    public ItemEvent(RepoAwareActionableItemBase source) {
        this.source = source;
    }

    public RepoAwareActionableItemBase getSource() {
        return source;
    }
}
