// Stand-in for the server core's web UI: a panel with a title.
package org.talleto.common.wicket.component.panel.titled;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class TitledPanel extends Panel {

    public TitledPanel(String id) {
        super(id);
    }

    public TitledPanel(String id, IModel<?> model) {
        super(id, model);
    }

    /**
     * The title shown above the panel: the panel's id unless a panel names its own.
     */
    public String getTitle() {
        return getId();
    }
}
