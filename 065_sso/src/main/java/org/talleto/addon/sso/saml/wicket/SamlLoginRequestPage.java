/*
 * Page whose constructor passes the current servlet request and response to the SAML handler to
 * process a login request. Any exception from the handler is wrapped in a WicketRuntimeException,
 * so it propagates out of page construction and the page never renders normally.
 */
package org.talleto.addon.sso.saml.wicket;

import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.sso.saml.SamlHandlerImpl;
import org.talleto.common.wicket.util.WicketUtils;

public class SamlLoginRequestPage extends WebPage {
    private static final long serialVersionUID = 1L;

    @SpringBean
    private SamlHandlerImpl samlHandler;

    public SamlLoginRequestPage() {
        try {
            samlHandler.handleLoginRequest(WicketUtils.getHttpServletRequest(), WicketUtils.getHttpServletResponse());
        } catch (Exception e) {
            throw new WicketRuntimeException(e);
        }
    }
}
