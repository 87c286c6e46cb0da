// Stand-in for the server core's web UI: a combo box taking free text whose choices are read from a model.
package org.talleto.common.wicket.component.combobox;

import java.util.List;

import org.apache.wicket.model.IModel;

public class TriggerHappyComboBox extends ComboBox {

    public TriggerHappyComboBox(String id, IModel<String> model, IModel<List<String>> choices) {
        super(id, model, choices.getObject());
        setChoices(choices);
    }
}
