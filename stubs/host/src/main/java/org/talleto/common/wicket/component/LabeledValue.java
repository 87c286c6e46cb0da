// Stand-in for the server core's web UI: a label ("label") and its value ("value") on one line.
package org.talleto.common.wicket.component;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

public class LabeledValue extends Panel {

    /**
     * The value is the property of the id in the parent's model.
     */
    public LabeledValue(String id, String label) {
        super(id);
        add(new Label("label", label));
        add(new Label("value", new org.apache.wicket.model.AbstractReadOnlyModel<Object>() {
            @Override
            public Object getObject() {
                return LabeledValue.this.getDefaultModelObject();
            }
        }));
    }

    public LabeledValue(String id, String label, String value) {
        super(id);
        add(new Label("label", label));
        add(new Label("value", value));
    }
}
