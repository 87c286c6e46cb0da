// Stand-in for the server core: an authentication of a user found by one of its user properties (e.g. an OAuth
// provider's id for the user).
package org.talleto.security.props.auth;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class PropsAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;
    private final String propsKey;
    private final String propsToken;

    public PropsAuthenticationToken(Object principal, String propsKey, String propsToken,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.propsKey = propsKey;
        this.propsToken = propsToken;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Object getCredentials() {
        return propsToken;
    }

    public String getPropsKey() {
        return propsKey;
    }
}
