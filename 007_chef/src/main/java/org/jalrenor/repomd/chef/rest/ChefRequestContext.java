/*
 * Holds the base URL plus the servlet request, response and JAX-RS headers of one Chef REST call,
 * all set once in the constructor and read through getters. The sub-resource passes it to the
 * handler, where only the base URL is read, to build download redirects.
 */
package org.jalrenor.repomd.chef.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

public class ChefRequestContext {
    /**
     * None of the four fields has a setter, so each keeps the value given to the constructor.
     */
    private final String baseUrl;
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;
    private HttpHeaders httpHeaders;

    public ChefRequestContext(String baseUrl, HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                              HttpHeaders httpHeaders) {
        this.baseUrl = baseUrl;
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
        this.httpHeaders = httpHeaders;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public HttpServletResponse getHttpResponse() {
        return httpResponse;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

}
