// Stand-in for the server core's web UI: a combo box that remembers the values it was given as further choices.
package org.talleto.common.wicket.component.combobox;

import java.util.ArrayList;
import java.util.List;

public class HistoryComboBox extends ComboBox {

    public HistoryComboBox(String id, List<String> choices) {
        super(id, new ArrayList<>(choices));
    }

    /**
     * Adds the current value to the choices, first, if it isn't one of them.
     */
    @SuppressWarnings("unchecked")
    public void addHistory() {
        String value = getModelObject();
        List<String> choices = (List<String>) getChoices();
        if (value != null && !choices.contains(value)) {
            choices.add(0, value);
        }
    }
}
