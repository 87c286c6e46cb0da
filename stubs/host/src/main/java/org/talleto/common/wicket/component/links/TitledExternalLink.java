// Stand-in for the server core's web UI: a link to a URL, with a title.
package org.talleto.common.wicket.component.links;

import org.apache.wicket.markup.html.link.ExternalLink;

public class TitledExternalLink extends ExternalLink {

    private final String title;

    public TitledExternalLink(String id, String title, String href) {
        super(id, href, title);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
