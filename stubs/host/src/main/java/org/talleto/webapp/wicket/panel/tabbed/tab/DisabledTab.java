// Stand-in for the server core's web UI: a tab that keeps its title and place but cannot be chosen (an empty panel).
package org.talleto.webapp.wicket.panel.tabbed.tab;

import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.markup.html.panel.Panel;

public class DisabledTab extends BaseTab {

    public DisabledTab(String title) {
        super(title);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Panel getPanel(String panelId) {
        return new EmptyPanel(panelId);
    }
}
