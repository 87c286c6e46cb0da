/*
 * Builds the SAML login-response URL from the servlet context URL and sends HTTP redirects,
 * turning any IOException from sendRedirect into SamlException.
 */
package org.talleto.addon.sso.saml;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlUrlManager {

    private static final Logger log = LoggerFactory.getLogger(SamlUrlManager.class);
    private static final String SAML_LOGIN_RESPONSE = "saml/loginResponse";

    /**
     * Yields the servlet context URL followed by /webapp/saml/loginResponse.
     */
    public String resolveRestResponseUrl(HttpServletRequest request) {
        return HttpUtils.getServletContextUrl(request) + "/" + "webapp" + "/"
                + SAML_LOGIN_RESPONSE;
    }

    public void redirectToHomePagelUrl(HttpServletRequest request, HttpServletResponse response)
            throws SamlException {
        String targetUrl = HttpUtils.getServletContextUrl(request);
        redirectToPage(response, targetUrl);
    }

    public void redirectToPage(HttpServletResponse response, String targetUrl)
            throws SamlException {
        try {
            response.sendRedirect(targetUrl);
        } catch (IOException e) {
            throw new SamlException("Failed to send redirect to home page");
        }
    }

    /**
     * The argument itself is used as the redirect location. The SamlException keeps neither the
     * IOException cause nor the target.
     */
    public void redirect(String samlRedirectMessage, HttpServletResponse response) throws SamlException {
        try {
            log.debug("Redirecting to '{}'", samlRedirectMessage);
            response.sendRedirect(samlRedirectMessage);
        } catch (IOException e) {
            throw new SamlException("Failed to send redirect to idp");
        }
    }
}
