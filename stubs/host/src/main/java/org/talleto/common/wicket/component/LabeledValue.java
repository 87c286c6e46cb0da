// Stand-in for the server core's web UI: a label ("label") and its value ("value") on one line.
package org.talleto.common.wicket.component;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

public class LabeledValue extends Panel {

    /**
     * The label alone, with no value.
     */
    public LabeledValue(String id, String label) {
        this(id, label, null);
    }

    public LabeledValue(String id, String label, String value) {
        super(id);
        add(new Label("label", label));
        add(new Label("value", value));
    }
}
