// Stand-in for the server core's web UI: a panel of tabs that subclasses fill.
package org.talleto.webapp.wicket.panel.tabbed;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.extensions.markup.html.tabs.ITab;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class TabbedPanel extends Panel {

    protected TabbedPanel(String id) {
        super(id);
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        List<ITab> tabs = new ArrayList<>();
        addTabs(tabs);
        add(new StyledTabbedPanel("tabs", tabs));
    }

    protected abstract void addTabs(List<ITab> tabs);
}
