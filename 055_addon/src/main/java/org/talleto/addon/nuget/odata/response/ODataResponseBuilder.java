package org.talleto.addon.nuget.odata.response;

import java.util.Map;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.resources.OptionsQueryParser;

/**
 * Base of the OData response builders: the producer to query and the request whose OData options make the query.
 */
public abstract class ODataResponseBuilder {

    protected final ODataProducer producer;
    protected final NuGetRequestContext context;

    protected ODataResponseBuilder(ODataProducer producer, NuGetRequestContext context) {
        this.producer = producer;
        this.context = context;
    }

    /**
     * The query of the request's OData options. For a virtual repository the merged entries are paged by the
     * client's original $top ("originTop"), since each member was asked for its own page.
     */
    protected QueryInfo getQueryInfo(boolean fromVirtual) {
        alterQueryParams();
        NuGetSearchParameters params = context.getNuGetSearchParameters();
        String top = fromVirtual ? context.getUriInfo().getQueryParameters().getFirst("originTop") : params.getTop();
        return new QueryInfo(
                OptionsQueryParser.parseInlineCount(params.getInlineCount()),
                OptionsQueryParser.parseTop(top),
                OptionsQueryParser.parseSkip(params.getSkip()),
                OptionsQueryParser.parseFilter(params.getFilter()),
                OptionsQueryParser.parseOrderBy(params.getOrderBy()),
                OptionsQueryParser.parseSkipToken(params.getSkipToken()),
                buildCustomOptions(),
                OptionsQueryParser.parseExpand(params.getExpand()),
                OptionsQueryParser.parseSelect(params.getSelect()));
    }

    /**
     * Lets a builder change the request's parameters before the query is made.
     */
    protected void alterQueryParams() {
    }

    /**
     * The query parameters that are no OData system options ($...).
     */
    protected Map<String, String> buildCustomOptions() {
        return OptionsQueryParser.parseCustomOptions(context.getUriInfo());
    }
}
