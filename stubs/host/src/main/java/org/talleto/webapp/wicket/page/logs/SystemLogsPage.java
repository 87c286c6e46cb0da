// Stand-in for the server core's web UI: the page of the system logs (a link target; the stand-in shows no log).
package org.talleto.webapp.wicket.page.logs;

import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

public class SystemLogsPage extends AuthenticatedPage {

    @Override
    public String getPageName() {
        return "System Logs";
    }
}
