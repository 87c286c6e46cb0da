// Stand-in for the server core: the details of an HTTP request's authentication (the client's address).
package org.talleto.security;

import javax.servlet.ServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

public class HttpAuthenticationDetailsSource implements AuthenticationDetailsSource<Object, String> {

    @Override
    public String buildDetails(Object request) {
        return ((ServletRequest) request).getRemoteAddr();
    }
}
