/*
 * Mutable holder that bundles the servlet request, response and JAX-RS headers of one call.
 */
package org.jalrenor.repomd.composer.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

public class ComposerRequestContext {

    public HttpServletRequest httpRequest;
    public HttpServletResponse httpResponse;
    public HttpHeaders httpHeaders;
}
