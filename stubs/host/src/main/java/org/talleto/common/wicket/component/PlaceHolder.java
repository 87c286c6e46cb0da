// Stand-in for the server core's web UI: an empty, invisible component holding the place of one added later.
package org.talleto.common.wicket.component;

import org.apache.wicket.markup.html.WebMarkupContainer;

public class PlaceHolder extends WebMarkupContainer {

    public PlaceHolder(String id) {
        super(id);
        setVisible(false);
    }
}
