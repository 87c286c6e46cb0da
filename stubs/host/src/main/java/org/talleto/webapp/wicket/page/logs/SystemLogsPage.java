// Stand-in for the server core's web UI: the page of the system log (the feedback links to it).
package org.talleto.webapp.wicket.page.logs;

import org.apache.wicket.markup.html.WebPage;

public class SystemLogsPage extends WebPage {
}
