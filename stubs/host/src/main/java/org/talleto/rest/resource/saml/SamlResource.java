// Stand-in for the server core: the web UI's SAML routes (also under /api): GET webapp/saml/loginRequest sends the
// browser to the identity provider, POST webapp/saml/loginResponse takes its answer (HTTP-POST binding, the form
// fields SAMLResponse and RelayState, which the handler also finds among the request's parameters); a refused answer
// gets 401 with the handler's message.
package org.talleto.rest.resource.saml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.sso.saml.SamlException;
import org.talleto.addon.sso.saml.SamlHandler;

@Component
@Path("webapp/saml")
public class SamlResource {

    // the SSO add-on's (none in a context without it)
    @Autowired(required = false)
    private SamlHandler samlHandler;

    @GET
    @Path("loginRequest")
    public Response loginRequest(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        try {
            samlHandler.handleLoginRequest(request, response);
            return null;
        } catch (SamlException e) {
            return refused(e);
        }
    }

    @POST
    @Path("loginResponse")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response loginResponse(@Context HttpServletRequest request, @Context HttpServletResponse response,
            MultivaluedMap<String, String> form) {
        HttpServletRequest withForm = new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                String value = super.getParameter(name);
                return value != null ? value : form.getFirst(name);
            }
        };
        try {
            samlHandler.handleLoginResponse(withForm, response, form);
            return null;
        } catch (SamlException e) {
            return refused(e);
        }
    }

    static Response refused(SamlException e) {
        return Response.status(401).entity(e.getMessage()).type("text/plain").build();
    }
}
