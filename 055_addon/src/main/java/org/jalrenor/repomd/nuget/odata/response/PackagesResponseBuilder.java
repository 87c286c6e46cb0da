/*
 * Adapts a producer and search parameters to the other PackagesResponseBuilder, which expects a
 * NuGetRequestContext. createResponse fills a fresh context with the URI info, base URL and search
 * parameters, then delegates the feed building to it.
 */
package org.jalrenor.repomd.nuget.odata.response;

import javax.ws.rs.core.UriInfo;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.feed.Feed;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.odata4j.producer.ODataProducer;

/**
 * Builds the feed of entries that were merged from several repositories (a virtual repository), paged by the
 * client's original $top.
 */
public class PackagesResponseBuilder {

    private final ODataProducer producer;
    private final NuGetSearchParameters searchParameters;

    public PackagesResponseBuilder(ODataProducer producer, NuGetSearchParameters searchParameters) {
        this.producer = producer;
        this.searchParameters = searchParameters;
    }

    public Feed createResponse(String title, UriInfo uriInfo, String baseUrl, boolean shouldAddSkipToken) {
        NuGetRequestContext context = new NuGetRequestContext();
        context.setUriInfo(uriInfo);
        context.setRequestBaseUrl(baseUrl);
        context.setNuGetSearchParameters(searchParameters);
        // The context is built anew for each call, so nothing carries over between responses; the
        // third flag is always passed as true, next to the caller's shouldAddSkipToken.
        return new org.talleto.addon.nuget.odata.response.PackagesResponseBuilder(producer, context)
                .createResponse(title, shouldAddSkipToken, true);
    }
}
