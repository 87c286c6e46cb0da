// Stand-in for the server core: the SAML logout route (also under /api): GET gateway/saml/logout logs a SAML session
// out here and sends the browser to the identity provider's logout URL with a LogoutRequest; another session is sent
// home.
package org.talleto.rest.resource.saml;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.sso.saml.SamlException;
import org.talleto.addon.sso.saml.SamlHandler;
import org.talleto.util.HttpUtils;

@Component
@Path("gateway/saml/logout")
public class SamlGatewayResource {

    // the SSO add-on's (none in a context without it)
    @Autowired(required = false)
    private SamlHandler samlHandler;

    @GET
    public Response logout(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            String logoutUrl = samlHandler.generateSamlLogoutRedirectUrl(request, response);
            return Response.status(302).location(URI.create(StringUtils.isNotBlank(logoutUrl) ? logoutUrl
                    : HttpUtils.getServletContextUrl(request))).build();
        } catch (SamlException e) {
            return SamlResource.refused(e);
        }
    }
}
