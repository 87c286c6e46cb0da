// Stand-in for the server core's web UI: the CSS classes of item kinds.
package org.talleto.webapp.wicket.util;

public enum ItemCssClass {
    gem, doc, folder;

    public String getCssClass() {
        return name();
    }
}
