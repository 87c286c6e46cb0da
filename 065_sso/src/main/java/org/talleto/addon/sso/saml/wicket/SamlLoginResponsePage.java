/*
 * Page whose constructor passes the current servlet request and response, plus an empty immutable
 * map, to the SAML handler's login-response processing. Any exception is rethrown wrapped in a
 * WicketRuntimeException, which fails page construction.
 */
package org.talleto.addon.sso.saml.wicket;

import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.sso.saml.SamlHandlerImpl;
import org.talleto.common.wicket.util.WicketUtils;

public class SamlLoginResponsePage extends WebPage {

    @SpringBean
    private SamlHandlerImpl samlHandler;

    public SamlLoginResponsePage() {
        try {
            samlHandler.handleLoginResponse(WicketUtils.getHttpServletRequest(),
                    WicketUtils.getHttpServletResponse(), java.util.Collections.emptyMap());
        } catch (Exception e) {
            throw new WicketRuntimeException(e);
        }

    }
}
