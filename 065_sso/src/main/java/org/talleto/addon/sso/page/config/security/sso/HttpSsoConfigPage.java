/*
 * Admin-only page, with instantiation limited to the admin role by its annotation, that holds the
 * HTTP SSO settings panel and names itself HTTP SSO.
 */
package org.talleto.addon.sso.page.config.security.sso;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

@AuthorizeInstantiation("admin")
public class HttpSsoConfigPage extends AuthenticatedPage {

    public HttpSsoConfigPage() {
        add(new HttpSsoConfigPanel("httpSsoConfigPanel"));
    }

    @Override
    public String getPageName() {
        return "HTTP SSO";
    }

}
