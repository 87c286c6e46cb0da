/*
 * Declares a page that has an injected SAML handler field but no constructor or other logic.
 */
package org.talleto.addon.sso.saml.wicket;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.sso.saml.SamlHandlerImpl;

public class SamlLogoutRequestPage extends WebPage {

    @SpringBean
    private SamlHandlerImpl samlHandler;
}
