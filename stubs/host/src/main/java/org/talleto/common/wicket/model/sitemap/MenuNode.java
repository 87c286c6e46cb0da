// Stand-in for the server core's web UI: an entry of the site menu and the page it opens.
package org.talleto.common.wicket.model.sitemap;

import java.io.Serializable;

import org.apache.wicket.Page;

public class MenuNode implements Serializable {

    private final String name;
    private final Class<? extends Page> pageClass;

    public MenuNode(String name, Class<? extends Page> pageClass) {
        this.name = name;
        this.pageClass = pageClass;
    }

    public String getName() {
        return name;
    }

    public Class<? extends Page> getPageClass() {
        return pageClass;
    }
}
