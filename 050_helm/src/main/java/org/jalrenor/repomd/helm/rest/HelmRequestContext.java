// Stand-in for the maker's Helm repository-metadata library: the HTTP request a Helm call came with.
package org.jalrenor.repomd.helm.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

public class HelmRequestContext {
    public final HttpServletRequest httpRequest;
    public final HttpServletResponse httpResponse;
    public final HttpHeaders httpHeaders;

    public HelmRequestContext(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            HttpHeaders httpHeaders) {
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
        this.httpHeaders = httpHeaders;
    }
}
