// Stand-in for the server core's web UI: a tab of a given title whose panel the subclass makes.
package org.talleto.webapp.wicket.panel.tabbed.tab;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.model.Model;

public abstract class BaseTab extends AbstractTab {

    protected BaseTab(String title) {
        super(Model.of(title));
    }

    /**
     * Whether the tab can be chosen.
     */
    public boolean isEnabled() {
        return true;
    }
}
