// Stand-in for the server core's web UI: makes the Enter key of a form press the given button.
package org.talleto.common.wicket.behavior.defaultbutton;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;

public class DefaultButtonBehavior extends Behavior {

    private final Component button;

    public DefaultButtonBehavior(Component button) {
        this.button = button;
        button.setOutputMarkupId(true);
    }

    @Override
    public void onComponentTag(Component component, ComponentTag tag) {
        tag.put("onkeypress", "if (event.keyCode == 13) {document.getElementById('" + button.getMarkupId()
                + "').click(); return false;}");
    }
}
