// Stand-in for the server core's web UI: remembers the page as the user's last browsed page (in the web session).
package org.talleto.webapp.wicket.page.browse.home;

import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.behavior.Behavior;

public class RememberPageBehavior extends Behavior {

    public static final String LAST_PAGE = "lastBrowsePage";

    @Override
    public void beforeRender(Component component) {
        Session.get().setAttribute(LAST_PAGE, component.getPage().getClass().getName());
    }
}
