// Stand-in for the server core's web UI: a link that does an action on an item.
package org.talleto.webapp.wicket.actionable.link;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;

public class ActionLink extends TitledAjaxLink {

    private final ItemAction action;
    private final ActionableItem actionable;

    public ActionLink(String id, ItemAction action, ActionableItem actionable) {
        super(id, action.getDisplayName(actionable));
        this.action = action;
        this.actionable = actionable;
    }

    @Override
    public void onClick(AjaxRequestTarget target) {
        org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel browsePanel =
                findParent(org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel.class);
        action.onAction(new ItemEvent(actionable, target,
                browsePanel == null ? null : browsePanel.getTargetComponents()));
    }
}
