// Stand-in for the server core's web UI: the CSS class of a form's button: "button" when enabled, "button disabled"
// when not.
package org.talleto.common.wicket.behavior.defaultbutton;

import org.apache.wicket.Component;
import org.apache.wicket.model.AbstractReadOnlyModel;

public class DefaultButtonStyleModel extends AbstractReadOnlyModel<String> {

    private final Component button;

    public DefaultButtonStyleModel(Component button) {
        this.button = button;
    }

    @Override
    public String getObject() {
        return button.isEnabledInHierarchy() ? "button" : "button disabled";
    }
}
