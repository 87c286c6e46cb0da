// Stand-in for the server core: the OAuth handlers of client tools; the stand-in has no OAuth provider set.
package org.talleto.addon.oauth;

import org.springframework.stereotype.Service;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import java.util.Optional;

@Service
public class OAuthHandlerImpl implements OAuthHandler {

    @Override
    public Optional<String> getNpmLoginHandler() {
        return Optional.empty();
    }

    @Override
    public Object handleLogin(String method, String handlerName, String path, HttpServletRequest request,
            SsoLoginModel loginModel) {
        return Response.status(Response.Status.NOT_FOUND).entity("No OAuth provider named '" + handlerName + "'").build();
    }
}
