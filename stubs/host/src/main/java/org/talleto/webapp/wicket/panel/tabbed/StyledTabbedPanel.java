// Stand-in for the server core's web UI: the tabs of a page (Ajax tabs).
package org.talleto.webapp.wicket.panel.tabbed;

import java.util.List;

import org.apache.wicket.extensions.ajax.markup.html.tabs.AjaxTabbedPanel;
import org.apache.wicket.extensions.markup.html.tabs.ITab;

public class StyledTabbedPanel extends AjaxTabbedPanel {

    public StyledTabbedPanel(String id, List<? extends ITab> tabs) {
        super(id, tabs);
        setOutputMarkupId(true);
    }

}
