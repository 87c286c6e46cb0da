// Stand-in for the server core's web UI: the page of LDAP servers, which shows the LDAP groups web add-on's list.
package org.talleto.webapp.wicket.page.config.security;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.LdapGroupWebAddon;
import org.talleto.common.wicket.component.modal.ModalHandler;

public class LdapsListPage extends WebPage {

    @SpringBean
    private AddonsManager addonsManager;

    private final Component listPanel;

    public LdapsListPage() {
        add(new FeedbackPanel("feedback").setOutputMarkupId(true));
        add(new ModalHandler("modal"));
        listPanel = addonsManager.addonByType(LdapGroupWebAddon.class).getLdapListPanel("ldapListPanel");
        add(listPanel);
    }

    public void refresh(AjaxRequestTarget target) {
        target.add(listPanel);
    }
}
