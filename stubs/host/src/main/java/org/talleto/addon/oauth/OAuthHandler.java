// Stand-in for the server core: the OAuth/SSO login handlers of client tools.
package org.talleto.addon.oauth;

import javax.servlet.http.HttpServletRequest;
import java.util.Optional;

public interface OAuthHandler {

    /**
     * The name of the OAuth provider set to log npm clients in, if any.
     */
    Optional<String> getNpmLoginHandler();

    /**
     * Runs the login through the named provider; the answer is the JAX-RS response to send.
     */
    Object handleLogin(String method, String handlerName, String path, HttpServletRequest request, SsoLoginModel loginModel);
}
