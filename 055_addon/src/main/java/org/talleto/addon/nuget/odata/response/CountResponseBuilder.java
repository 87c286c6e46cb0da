/*
 * Counts the entities in the producer's "Packages" entity set, using the query options that the
 * inherited helpers build from the request context.
 */
package org.talleto.addon.nuget.odata.response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.odata4j.producer.CountResponse;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;

/**
 * Creates a count response.
 */
public class CountResponseBuilder extends ODataResponseBuilder {

    public CountResponseBuilder(ODataProducer producer, NuGetRequestContext context) {
        super(producer, context);
    }

    public long createResponse() {
        // Passes false where PackagesResponseBuilder passes its fromVirtual flag.
        QueryInfo query = getQueryInfo(false);
        CountResponse countResponse = producer.getEntitiesCount("Packages", query);
        return countResponse.getCount();
    }
}
