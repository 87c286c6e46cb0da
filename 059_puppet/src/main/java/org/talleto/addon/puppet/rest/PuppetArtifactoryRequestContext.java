/*
 * Extends the Puppet request context with the servlet request and response, so the handlers built
 * in PuppetResource can reach the raw HTTP exchange as well as the headers passed to the parent.
 * Both are fixed at construction and read through getters.
 */
package org.talleto.addon.puppet.rest;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.puppet.rest.PuppetRequestContext;

/**
 *  Artifactory request context to be used by the Puppet repo handlers
 **/
public class PuppetArtifactoryRequestContext extends PuppetRequestContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public PuppetArtifactoryRequestContext(@Nonnull HttpHeaders httpHeaders, @Nonnull HttpServletRequest request,
            @Nonnull HttpServletResponse response) {
        super(httpHeaders);
        // Fails fast with a NullPointerException carrying this message, instead of letting a null
        // reach a handler later.
        this.request = Objects.requireNonNull(request, "request is required");
        this.response = Objects.requireNonNull(response, "response is required");
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

}
