// Stand-in for the server core's web UI: the base of actionable items (their actions, their details as tabs).
package org.talleto.webapp.actionable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ContextHelper;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.panel.tabbed.TabbedPanel;

public abstract class ActionableItemBase implements ActionableItem {

    private final Set<ItemAction> actions = new LinkedHashSet<>();

    @Override
    public Set<ItemAction> getActions() {
        return actions;
    }

    protected AddonsManager getAddonsProvider() {
        return ContextHelper.get().beanForType(AddonsManager.class);
    }

    @Override
    public Panel newItemDetailsPanel(String id) {
        return new TabbedPanel(id) {
            @Override
            protected void addTabs(List<ITab> tabs) {
                ActionableItemBase.this.addTabs(tabs);
            }
        };
    }

    @Override
    public void addTabs(List<ITab> tabs) {
    }
}
