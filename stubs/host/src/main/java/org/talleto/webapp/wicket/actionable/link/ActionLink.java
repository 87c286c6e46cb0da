// Stand-in for the server core's web UI: a link that does an action on an item.
package org.talleto.webapp.wicket.actionable.link;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;

public class ActionLink extends TitledAjaxLink {

    private final ItemAction action;
    private final RepoAwareActionableItemBase actionable;

    public ActionLink(String id, ItemAction action, RepoAwareActionableItemBase actionable) {
        super(id, action.getName());
        this.action = action;
        this.actionable = actionable;
    }

    @Override
    public void onClick(AjaxRequestTarget target) {
        action.onAction(new ItemEvent(actionable, target));
    }
}
