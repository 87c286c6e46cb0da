// Stand-in for the server core's web UI: draws a titled border (a CSS class) around a component.
package org.talleto.common.wicket.behavior.border;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.model.Model;

public class TitledBorderBehavior extends AttributeAppender {

    private final String title;

    public TitledBorderBehavior(String cssClass, String title) {
        super("class", Model.of(cssClass), " ");
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
