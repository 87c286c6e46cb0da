// Stand-in for the server core's web UI: a drop-down of text choices, where a text that is no choice may be entered
// too (its value is the text itself).
package org.talleto.common.wicket.component.combobox;

import java.util.List;

import org.apache.wicket.markup.html.form.DropDownChoice;

public class ComboBox extends DropDownChoice<String> {

    public ComboBox(String id, List<String> choices) {
        super(id, choices);
    }

    public ComboBox(String id, org.apache.wicket.model.IModel<String> model, List<String> choices) {
        super(id, model, choices);
    }

    @Override
    protected String convertChoiceIdToChoice(String id) {
        String choice = super.convertChoiceIdToChoice(id);
        return choice != null ? choice : id;
    }
}
