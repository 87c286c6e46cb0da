// Stand-in for the server core: the SAML service provider's handler (its implementation is 065's SamlHandlerImpl).
package org.talleto.addon.sso.saml;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.talleto.spring.ReloadableBean;

public interface SamlHandler extends ReloadableBean {

    /**
     * Answers the identity provider's login response (the SAMLResponse form field of the request, else of the form
     * parameters given): logs the user in and redirects.
     */
    void handleLoginResponse(HttpServletRequest request, HttpServletResponse response,
            Map<String, List<String>> samlResponseFromParam) throws SamlException;

    void handleLoginRequest(HttpServletRequest request, HttpServletResponse response) throws SamlException;

    /**
     * Logs a SAML user out here and answers the identity provider's logout URL, "" for a session not logged in
     * through SAML.
     */
    String generateSamlLogoutRedirectUrl(HttpServletRequest request, HttpServletResponse response)
            throws SamlException;

    boolean isSamlAuthentication(HttpServletRequest request, HttpServletResponse response);

    String generateSamlLoginRedirectURLMessage(HttpServletRequest request, String redirectToOnSuccess)
            throws SamlException;
}
