// Stand-in for the server core's web UI: a titled panel drawn on a white background.
package org.talleto.webapp.wicket.panel.advanced;

import org.talleto.common.wicket.component.panel.titled.TitledPanel;

public class WhiteTitlePanel extends TitledPanel {

    public WhiteTitlePanel(String id) {
        super(id);
    }
}
