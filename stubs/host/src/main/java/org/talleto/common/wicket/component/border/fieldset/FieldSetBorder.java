// Stand-in for the server core's web UI: a border drawn as a field set with a title.
package org.talleto.common.wicket.component.border.fieldset;

import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.model.IModel;

public class FieldSetBorder extends Border {

    public FieldSetBorder(String id) {
        super(id);
    }

    public FieldSetBorder(String id, IModel<?> model) {
        super(id, model);
    }

    /**
     * The title of the field set: the border's model as text.
     */
    public String getTitle() {
        return getDefaultModelObjectAsString();
    }
}
