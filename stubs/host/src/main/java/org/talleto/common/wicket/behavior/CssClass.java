// Stand-in for the server core's web UI: adds a CSS class to a component's tag.
package org.talleto.common.wicket.behavior;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.model.Model;

public class CssClass extends AttributeAppender {

    public CssClass(String cssClass) {
        super("class", Model.of(cssClass), " ");
    }
}
