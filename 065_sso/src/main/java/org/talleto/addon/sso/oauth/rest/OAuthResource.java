/*
 * Exposes the OAuth single sign-on endpoints under oauth2 and forwards nearly all of the work to
 * the injected OAuthHandlerImpl. loginRequest lists the active providers only while the OAuth SSO
 * addon reports itself active. loginResponse turns the handler's result into a browser redirect.
 * The four login verbs pass their method name, path parts and request to one shared handler
 * method.
 */
package org.talleto.addon.sso.oauth.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.oauth.OAuthLoginUrl;
import org.talleto.addon.oauth.OAuthSsoAddon;
import org.talleto.addon.oauth.SsoLoginModel;
import org.talleto.addon.sso.oauth.OAuthHandlerImpl;
import org.talleto.api.context.ContextHelper;
import org.talleto.util.HttpUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
@Scope("prototype")
@Path("oauth2")
public class OAuthResource {

    @Context
    private HttpServletRequest httpRequest;

    @Context
    private HttpServletResponse httpResponse;

    @Autowired
    private OAuthHandlerImpl oauthHandler;

    @GET
    @Path("loginRequest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loginRequest() throws JsonProcessingException {
        // The addon is looked up through the application context on each call, so its active flag
        // is read again for every request.
        AddonsManager addons = ContextHelper.get().beanForType(AddonsManager.class);
        OAuthSsoAddon oauthSsoAddon = addons.addonByType(OAuthSsoAddon.class);
        if (oauthSsoAddon.isActive()) {
            List<OAuthLoginUrl> activeProviders = oauthHandler.getActiveProviders(httpRequest, httpResponse);
            return Response.ok(activeProviders).build();
        } else {
            // An inactive addon still yields 200, but with no entity, so callers get an empty body
            // instead of an empty list.
            return Response.ok().build();
        }
    }

    @GET
    @Path("loginResponse")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loginResponse() {
        try {
            // The handler returns the redirect target, and seeOther answers 303 so the browser
            // follows it with a GET.
            return Response.seeOther(oauthHandler.handleLoginResponse(httpRequest, httpResponse)).build();
        } catch (Exception e) {
            // Any failure from the handler lands here, and the user is sent to the web app's
            // oauth_error route under the servlet context URL.
            String targetUrl = HttpUtils.getServletContextUrl(httpRequest);
            try {
                // A null exception message is replaced by the exception class name before encoding,
                // so the user is still redirected to the error page.
                String message = URLEncoder.encode(e.getMessage() != null ? e.getMessage() : e.getClass().getName(), "UTF-8");
                httpResponse.sendRedirect(targetUrl + "/webapp/app.html#/oauth_error?message=" + message);
                // The redirect is written directly to the servlet response; the empty 200 returned
                // here only completes the method.
                return Response.ok().build();
            } catch (Exception e1) {
                // Reached if encoding or the redirect itself fails, leaving a plain 500.
                return Response.serverError().build();
            }
        }
    }

    /**
     * The template splits the URI after login/: name takes one segment and path takes the optional
     * rest starting with a slash. So login/prov/a/b gives name prov and path /a/b, while
     * login/prov gives an empty path. The same template is repeated for PUT, DELETE and POST, each
     * passing its own method name to handleLogin.
     */
    @GET
    @Path("login/{name}{path: (/.*)?}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response loginGet(@PathParam("name") String name, @PathParam("path") String path) {
        return oauthHandler.handleLogin("GET", name, path, httpRequest, null);
    }

    @PUT
    @Path("login/{name}{path: (/.*)?}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response loginPut(@PathParam("name") String name, @PathParam("path") String path, SsoLoginModel ssoLoginModel) {
        // Only PUT hands the deserialized request body to the handler; the other verbs pass null.
        return oauthHandler.handleLogin("PUT", name, path, httpRequest, ssoLoginModel);
    }

    @DELETE
    @Path("login/{name}{path: (/.*)?}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response loginDelete(@PathParam("name") String name, @PathParam("path") String path) {
        return oauthHandler.handleLogin("DELETE", name, path, httpRequest, null);
    }

    @POST
    @Path("login/{name}{path: (/.*)?}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response loginPost(@PathParam("name") String name, @PathParam("path") String path) {
        return oauthHandler.handleLogin("POST", name, path, httpRequest, null);
    }


}
