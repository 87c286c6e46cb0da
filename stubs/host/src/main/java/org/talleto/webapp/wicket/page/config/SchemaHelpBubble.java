// Stand-in for the server core's web UI: the help bubble of a configuration field.
package org.talleto.webapp.wicket.page.config;

import org.talleto.common.wicket.component.help.HelpBubble;

public class SchemaHelpBubble extends HelpBubble {

    public SchemaHelpBubble(String id, SchemaHelpModel model) {
        super(id, model);
    }

    /**
     * The help of the field the id names ("enableDebianSupport.help").
     */
    public SchemaHelpBubble(String id) {
        this(id, id.replaceFirst("\\.help$", ""));
    }

    public SchemaHelpBubble(String id, String property) {
        super(id, new SchemaHelpModel(null, property));
    }
}
