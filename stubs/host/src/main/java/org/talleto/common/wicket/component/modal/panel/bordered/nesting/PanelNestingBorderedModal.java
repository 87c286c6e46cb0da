// Stand-in for the server core's web UI: a modal dialog's content that holds another panel in a border.
package org.talleto.common.wicket.component.modal.panel.bordered.nesting;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;

public class PanelNestingBorderedModal extends BaseModalPanel {

    private final Panel nested;

    public PanelNestingBorderedModal(Panel nested) {
        this.nested = nested;
        add(nested);
        add(new org.apache.wicket.markup.html.basic.Label("title", new org.apache.wicket.model.PropertyModel<String>(this,
                "title")));
    }

    public Panel getNested() {
        return nested;
    }
}
