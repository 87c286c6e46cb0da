// Stand-in for the server core's web UI: a help text shown beside a field.
package org.talleto.common.wicket.component.help;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class HelpBubble extends Label {

    public HelpBubble(String id, String helpText) {
        this(id, Model.of(helpText));
    }

    public HelpBubble(String id, IModel<String> helpModel) {
        super(id, helpModel);
    }
}
