// Stand-in for the server core's web UI: an Ajax link with a title.
package org.talleto.common.wicket.component.links;

import org.apache.wicket.ajax.markup.html.AjaxLink;

public abstract class TitledAjaxLink extends AjaxLink<String> {

    private final String title;

    /**
     * A link whose title is its id.
     */
    public TitledAjaxLink(String id) {
        this(id, id);
    }

    public TitledAjaxLink(String id, String title) {
        super(id);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
