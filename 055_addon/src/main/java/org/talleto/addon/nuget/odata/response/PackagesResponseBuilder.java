/*
 * Fetches entities from the producer's "Packages" set and turns them into a titled Feed. The query
 * comes from the inherited getQueryInfo, given the fromVirtual flag. For the titles "Search" and
 * "Packages", the response is rebuilt with no skip token. Otherwise, when asked to and when
 * entities came back, the key of the last entity becomes the skip token, so a client can resume
 * after it.
 */
package org.talleto.addon.nuget.odata.response;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.feed.Feed;
import org.odata4j.core.OEntity;
import org.odata4j.producer.EntitiesResponse;
import org.odata4j.producer.ODataProducer;
import org.odata4j.producer.QueryInfo;
import org.odata4j.producer.Responses;

/**
 * Builds a packages feed response (calls to /Packages(), /Search() etc.).
 */
public class PackagesResponseBuilder extends ODataResponseBuilder {

    public PackagesResponseBuilder(ODataProducer producer, NuGetRequestContext context) {
        super(producer, context);
    }

    public Feed createResponse(String title, boolean shouldAddSkipToken, boolean fromVirtual) {
        // create the inner response
        QueryInfo query = getQueryInfo(fromVirtual);
        EntitiesResponse entitiesResponse = producer.getEntities(
                "Packages", query);
        List<OEntity> entities = entitiesResponse.getEntities();
        // empty the skip token if the request was search/Packages
        if("Search".equals(title) || "Packages".equals(title)) {
            // Drops the producer's own skip token but keeps its entities, entity set and inline
            // count.
            entitiesResponse = Responses.entities(entities, entitiesResponse.getEntitySet(),
                    entitiesResponse.getInlineCount(), null);
        }
        else if (shouldAddSkipToken && entities != null && entities.size() > 0) {
            // add the skip token to the entries list
            OEntity entity = entities.get(entities.size() - 1);
            String key = entity.getEntityKey().toKeyStringWithoutParentheses();
            // Strips the property names, so Id='NuGet.Core',Version='2.5.0' becomes
            // 'NuGet.Core','2.5.0'.
            String skiptoken = StringUtils.replaceEach(key, new String[]{"Id=", "Version="}, new String[]{"", ""});
            entitiesResponse = Responses.entities(entities, entitiesResponse.getEntitySet(),
                    entitiesResponse.getInlineCount(), skiptoken);
        }
        return new Feed(entitiesResponse, context, title);
    }
}
