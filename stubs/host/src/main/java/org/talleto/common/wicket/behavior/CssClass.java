// Stand-in for the server core's web UI: a behavior that adds a CSS class to the component's tag.
package org.talleto.common.wicket.behavior;

import org.apache.wicket.AttributeModifier;

public class CssClass extends AttributeModifier {

    public CssClass(String cssClass) {
        super("class", cssClass);
    }

    /**
     * The CSS class the model gives at render time.
     */
    public CssClass(org.apache.wicket.model.IModel<String> cssClass) {
        super("class", cssClass);
    }
}
