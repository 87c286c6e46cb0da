// Stand-in for the server core's web UI: an item of a tree or table that actions are done on.
package org.talleto.webapp.actionable;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.action.ItemAction;

public interface ActionableItem extends Serializable {

    Set<ItemAction> getActions();

    String getDisplayName();

    String getCssClass();

    void filterActions(AuthorizationService authService);

    /**
     * The panel that shows the item's details when it is selected.
     */
    Panel newItemDetailsPanel(String id);

    void addTabs(List<ITab> tabs);
}
