/*
 * Holds the per-request state that the NuGet REST sub-resource handlers share: repo key, servlet
 * request, headers, search parameters, base URL and URI info. It is filled through setters and
 * does no checks of its own. Every field stays null until it is set.
 */
package org.talleto.addon.nuget.rest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A helper class that acts as a request context for all NuGet rest sub resource handler
 *
 */
public class NuGetRequestContext {

    private String repoKey;
    private HttpServletRequest request;
    private HttpHeaders httpHeaders;
    private NuGetSearchParameters nuGetSearchParameters;
    private String requestBaseUrl;
    private UriInfo uriInfo;

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public NuGetSearchParameters getNuGetSearchParameters() {
        return nuGetSearchParameters;
    }

    public void setNuGetSearchParameters(NuGetSearchParameters nuGetSearchParameters) {
        this.nuGetSearchParameters = nuGetSearchParameters;
    }

    public String getRequestBaseUrl() {
        return requestBaseUrl;
    }

    public void setRequestBaseUrl(String requestBaseUrl) {
        this.requestBaseUrl = PathUtils.addTrailingSlash(requestBaseUrl);
    }

    /**
     * The components of the request's URI.
     */
    public UriComponents getUriComponents() {
        // Built anew from the request URI on each call, so setUriInfo must have been called first.
        return UriComponentsBuilder.fromUri(uriInfo.getRequestUri()).build();
    }

    public UriInfo getUriInfo() {
        return uriInfo;
    }

    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }
}
