// Stand-in for the server core's web UI: a check box with a title.
package org.talleto.common.wicket.component.checkbox.styled;

import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.model.IModel;

public class StyledCheckbox extends CheckBox {

    private String title;

    public StyledCheckbox(String id, IModel<Boolean> model) {
        super(id, model);
    }

    /**
     * A check box of the property of the id in the model of its form.
     */
    public StyledCheckbox(String id) {
        super(id);
    }

    public StyledCheckbox setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The value the user sent, else the model's.
     */
    public boolean isChecked() {
        Boolean value = getConvertedInput() != null ? getConvertedInput() : getModelObject();
        return Boolean.TRUE.equals(value);
    }
}
