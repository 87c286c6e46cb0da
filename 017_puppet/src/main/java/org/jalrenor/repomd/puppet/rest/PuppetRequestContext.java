/*
 * Carries the JAX-RS headers of the incoming request to the Puppet handlers; they are fixed at
 * construction.
 */
package org.jalrenor.repomd.puppet.rest;

import javax.ws.rs.core.HttpHeaders;

/**
 * The client request a Puppet handler answers.
 */
public class PuppetRequestContext {

    private final HttpHeaders httpHeaders;

    public PuppetRequestContext(HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }
}
