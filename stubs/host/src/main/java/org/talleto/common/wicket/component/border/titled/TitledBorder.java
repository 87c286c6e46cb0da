// Stand-in for the server core's web UI: a border that frames its content under a title.
package org.talleto.common.wicket.component.border.titled;

import org.apache.wicket.markup.html.border.Border;

public class TitledBorder extends Border {

    public TitledBorder(String id) {
        super(id);
    }
}
