// Stand-in for the server core's web UI: a link for each enabled action of an item.
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.general.panels;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.actionable.link.ActionLink;

public class ActionsPanel extends Panel {

    public ActionsPanel(String id, Object item) {
        super(id);
        ActionableItem actionable = (ActionableItem) item;
        RepeatingView actions = new RepeatingView("action");
        add(actions);
        for (ItemAction action : actionable.getActions()) {
            if (action.isEnabled()) {
                actions.add(new ActionLink(action.getName(), action, actionable));
            }
        }
    }
}
