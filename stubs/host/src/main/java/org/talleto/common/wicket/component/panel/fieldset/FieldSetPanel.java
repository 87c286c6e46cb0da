// Stand-in for the server core's web UI: a panel drawn as a titled field set.
package org.talleto.common.wicket.component.panel.fieldset;

import org.apache.wicket.markup.html.panel.Panel;

public abstract class FieldSetPanel extends Panel {

    protected FieldSetPanel(String id) {
        super(id);
    }

    /**
     * The field set's title; none unless the panel gives one.
     */
    public String getTitle() {
        return "";
    }
}
