// Stand-in for the maker's Conda repository-metadata library: the HTTP request a Conda call came with.
package org.jalrenor.repomd.conda.rest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

public class CondaRequestContext {

    private final HttpServletRequest httpRequest;
    private final HttpHeaders httpHeaders;

    public CondaRequestContext(HttpServletRequest httpRequest, HttpHeaders httpHeaders) {
        this.httpRequest = httpRequest;
        this.httpHeaders = httpHeaders;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }
}
