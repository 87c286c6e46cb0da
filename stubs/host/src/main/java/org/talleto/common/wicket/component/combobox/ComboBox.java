// Stand-in for the server core's web UI: a drop-down of text choices.
package org.talleto.common.wicket.component.combobox;

import java.util.List;

import org.apache.wicket.markup.html.form.DropDownChoice;

public class ComboBox extends DropDownChoice<String> {

    public ComboBox(String id, List<String> choices) {
        super(id, choices);
    }
}
