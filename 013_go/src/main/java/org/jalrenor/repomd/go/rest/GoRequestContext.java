/*
 * Bundle of servlet request, servlet response and JAX-RS headers that GoSubResource forwards with
 * each module handler call.
 */
package org.jalrenor.repomd.go.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

public class GoRequestContext {
    public HttpServletRequest httpRequest;
    public HttpServletResponse httpResponse;
    public HttpHeaders httpHeaders;
}
