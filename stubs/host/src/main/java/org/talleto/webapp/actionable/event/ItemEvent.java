// Stand-in for the server core's web UI: an action done on an item of the tree or a table.
package org.talleto.webapp.actionable.event;

import org.talleto.webapp.actionable.RepoAwareActionableItemBase;

public class ItemEvent {

    private final RepoAwareActionableItemBase source;

    private final org.apache.wicket.ajax.AjaxRequestTarget target;

    public ItemEvent(RepoAwareActionableItemBase source) {
        this(source, null);
    }

    public ItemEvent(RepoAwareActionableItemBase source, org.apache.wicket.ajax.AjaxRequestTarget target) {
        this.source = source;
        this.target = target;
    }

    public org.apache.wicket.ajax.AjaxRequestTarget getTarget() {
        return target;
    }

    public RepoAwareActionableItemBase getSource() {
        return source;
    }
}
