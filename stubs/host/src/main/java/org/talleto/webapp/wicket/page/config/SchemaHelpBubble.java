// Stand-in for the server core's web UI: the help bubble of a configuration field.
package org.talleto.webapp.wicket.page.config;

import org.talleto.common.wicket.component.help.HelpBubble;

public class SchemaHelpBubble extends HelpBubble {

    public SchemaHelpBubble(String id, SchemaHelpModel model) {
        super(id, model);
    }
}
