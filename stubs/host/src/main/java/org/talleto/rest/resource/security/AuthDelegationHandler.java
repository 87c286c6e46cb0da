// Stand-in for the server core: answers other services' user checks for the OpenID gateway: a user name and password
// (checked by the server's login), or a token of the gateway (its user, with groups, as JSON); 401 otherwise.
package org.talleto.rest.resource.security;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.security.SecurityServiceImpl;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.talleto.api.context.ContextHelper;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.access.AccessService;

public class AuthDelegationHandler {

    private final HttpServletRequest request;

    public AuthDelegationHandler(HttpServletRequest request) {
        this.request = request;
    }

    public Response handleRequest(SingleSignOnService singleSignOnService, UserAuthDetails userAuthDetails) {
        Authentication authentication;
        try {
            authentication = ContextHelper.get().beanForType(SecurityServiceImpl.class).authenticate(
                    new UsernamePasswordAuthenticationToken(userAuthDetails.getUserName(), userAuthDetails.getPassword()));
        } catch (AuthenticationException e) {
            return Response.status(401).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
        return Response.ok(singleSignOnService.convertUserToJson(
                singleSignOnService.findUserWithGroups(userAuthDetails.getUserName(), authentication)))
                .type(MediaType.APPLICATION_JSON).build();
    }

    public Response handleToken(SingleSignOnService singleSignOnService, String token, AccessService accessService) {
        return singleSignOnService.extractAndVerifyToken(token)
                .map(jwt -> singleSignOnService.extractExtraOpenidParameters(jwt).get("usr"))
                .map(user -> Response.ok(user).type(MediaType.APPLICATION_JSON).build())
                .orElseGet(() -> Response.status(401).entity("Token is invalid").type(MediaType.TEXT_PLAIN).build());
    }
}
