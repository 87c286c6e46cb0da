/*
 * Looks up one package entity by its OData key string and wraps it as a feed Entry, or returns
 * null when the producer reports no such entity.
 */
package org.talleto.addon.nuget.odata.response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.feed.Entry;
import org.odata4j.core.OEntityKey;
import org.odata4j.exceptions.NotFoundException;
import org.odata4j.producer.EntityQueryInfo;
import org.odata4j.producer.EntityResponse;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.resources.OptionsQueryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a single package entry request.
 */
public class PackageEntryResponseBuilder extends ODataResponseBuilder {

    private static final Logger log = LoggerFactory.getLogger(PackageEntryResponseBuilder.class);

    public PackageEntryResponseBuilder(ODataProducer producer, NuGetRequestContext context) {
        super(producer, context);
    }

    public Entry createResponse(String id) {
        // The query has no filter, and its custom options, $expand and $select all come from the
        // request context's search parameters.
        EntityQueryInfo query = new EntityQueryInfo(null, buildCustomOptions(),
                OptionsQueryParser.parseExpand(context.getNuGetSearchParameters().getExpand()),
                OptionsQueryParser.parseSelect(context.getNuGetSearchParameters().getSelect()));

        try {
            EntityResponse entityResponse = producer.getEntity(
                    "Packages", OEntityKey.parse(id), query);
            // Wraps the entity with the request base URL so the Entry is built against the address
            // the client called.
            return new Entry(entityResponse.getEntity(), context.getRequestBaseUrl(), true);
        } catch (NotFoundException e) {
            // valid scenario, entry might not exist
            log.debug("Could not find NuGet package '{}': {}", id, e.getMessage());
            // Callers must treat null as a key with no matching package; exceptions other than
            // NotFoundException are not caught here.
            return null;
        }
    }
}
