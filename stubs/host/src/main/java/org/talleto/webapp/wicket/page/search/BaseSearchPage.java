// Stand-in for the server core's web UI: the search page, opened on one of its search tabs.
package org.talleto.webapp.wicket.page.search;

import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

public class BaseSearchPage extends AuthenticatedPage {

    /**
     * The index of the tab shown first.
     */
    public int getSelectedTab() {
        return 0;
    }

    @Override
    public String getPageName() {
        return "Search";
    }
}
