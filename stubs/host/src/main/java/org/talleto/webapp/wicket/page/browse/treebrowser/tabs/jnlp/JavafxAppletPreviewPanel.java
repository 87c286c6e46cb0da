// Stand-in for the server core's web UI: the dialog that runs a JNLP's JavaFX applet in the page.
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.jnlp;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.webapp.wicket.util.JnlpUtils;

public class JavafxAppletPreviewPanel extends BaseModalPanel {

    public JavafxAppletPreviewPanel(JnlpUtils.AppletInfo appletInfo) {
        add(new Label("title", appletInfo.getName()));
        // the applet deployed from its JNLP
        String applet = "<applet width=\"" + StringEscapeUtils.escapeHtml(appletInfo.getWidth()) + "\" height=\""
                + StringEscapeUtils.escapeHtml(appletInfo.getHeight()) + "\"><param name=\"jnlp_href\" value=\""
                + StringEscapeUtils.escapeHtml(appletInfo.getJnlpHref()) + "\"/></applet>";
        add(new Label("applet", applet).setEscapeModelStrings(false));
    }
}
