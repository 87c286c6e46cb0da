// Stand-in for the server core's web UI: the titled box of an item's properties in the tree browser (the add-on puts
// its properties panel in it, under the box's own id).
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.properties;

import org.talleto.common.wicket.component.panel.titled.TitledPanel;

public class PropertiesPanel extends TitledPanel {

    public PropertiesPanel(String id) {
        super(id);
    }
}
