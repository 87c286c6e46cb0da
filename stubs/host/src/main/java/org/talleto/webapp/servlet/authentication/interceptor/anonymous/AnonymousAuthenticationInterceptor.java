// Stand-in for the server core: lets a request without credentials through as anonymous when anonymous access is
// off (asked by the core's access filter).
package org.talleto.webapp.servlet.authentication.interceptor.anonymous;

import javax.servlet.http.HttpServletRequest;

public interface AnonymousAuthenticationInterceptor {

    boolean accept(HttpServletRequest request);
}
