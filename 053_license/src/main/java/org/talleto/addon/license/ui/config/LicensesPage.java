/*
 * Admin-only page, enforced by Wicket's role annotation, that shows the license configuration list
 * panel under the page name returned below.
 */
package org.talleto.addon.license.ui.config;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

@AuthorizeInstantiation("admin")
public class LicensesPage extends AuthenticatedPage {

    public LicensesPage() {
        LicensesPanel licensesPanel = new LicensesPanel("licenses");
        add(licensesPanel);
    }

    @Override
    public String getPageName() {
        return "Licenses Configuration";
    }
}
