// Stand-in for the server core: makes an access token for a Basic login (user and password checked by the
// security service); no Basic credentials, or wrong ones, get 401.
package org.talleto.security.providermgr;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.security.SecurityServiceImpl;
import org.talleto.security.access.AccessService;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

public class OAuthProviderMgr implements ProviderMgr {
    private final String basicauth;

    public OAuthProviderMgr(AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource, String basicauth) {
        this.basicauth = basicauth;
    }

    @Override
    public OauthModel fetchTokenFromProvider() {
        if (basicauth == null || !basicauth.startsWith("Basic ")) {
            return new OauthErrorModel(401, "Basic credentials are required");
        }
        String decoded = new String(Base64.getDecoder().decode(basicauth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        String user = colon < 0 ? decoded : decoded.substring(0, colon);
        String password = colon < 0 ? "" : decoded.substring(colon + 1);
        try {
            ContextHelper.get().beanForType(SecurityServiceImpl.class)
                    .authenticate(new UsernamePasswordAuthenticationToken(user, password));
        } catch (AuthenticationException e) {
            return new OauthErrorModel(401, "Bad credentials");
        }
        CreatedTokenInfo token = ContextHelper.get().beanForType(AccessService.class)
                .createToken(UserTokenSpec.create(user), false);
        return new AuthenticationModel(token.getTokenValue(), token.getExpiresIn());
    }
}
