/*
 * Models the Atom "feed" root of a NuGet V2 OData response, written and read by XStream through
 * FeedConverter. The response constructor turns an odata4j EntitiesResponse into the feed. It sets
 * the request base URL as xml:base, builds an id from that base and the last path segment, stamps
 * the current UTC time, and copies the inline count when there is one. It also adds a self link,
 * adds a next link when the response carries a skip token, and creates one Entry per entity.
 */
package org.talleto.addon.nuget.search.feed;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.feed.converter.FeedConverter;
import org.talleto.addon.nuget.search.feed.converter.TypeAttributeConverter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.odata4j.core.OEntity;
import org.odata4j.internal.InternalUtil;
import org.odata4j.producer.EntitiesResponse;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * This is the container for all the {@link Entry} of OdataV2
 *
 */
@XStreamAlias("feed")
@XStreamConverter(FeedConverter.class)
public class Feed implements Serializable {

    @XStreamAsAttribute
    @XStreamAlias("xml:base")
    private String xmlBaseAttribute;
    @XStreamConverter(TypeAttributeConverter.Text.class)
    private String title;
    private String id;
    private String updated;
    @XStreamImplicit(itemFieldName = "link")
    private List<Link> links;
    /**
     * Held as text; it stays null unless the response has an inline count.
     */
    @XStreamAlias("m:count")
    private String count;
    @XStreamImplicit(itemFieldName = "entry")
    private List<Entry> entries;

    private Author author;

    public Feed() {
    }

    public Feed(EntitiesResponse entitiesResponse, NuGetRequestContext context, String title) {
        this.xmlBaseAttribute = context.getRequestBaseUrl();
        this.title = title;

        // For example, a base B and a last path segment "Search()" give the id B + "Search()".
        String baseAndCallUri = context.getRequestBaseUrl() + Iterables
                .getLast(context.getUriComponents().getPathSegments());
        this.id = baseAndCallUri;
        this.updated = InternalUtil.toString(new DateTime().withZone(DateTimeZone.UTC));
        Integer inlineCount = entitiesResponse.getInlineCount();
        if (inlineCount != null) {
            this.count = inlineCount.toString();
        }
        this.links = Lists.newArrayList(new Link("self", title, title));
        // Rebuilds the current call URL with its original query and sets $skiptoken to the new
        // token, so other query options carry over and an old token is replaced, not repeated. For
        // example, "$top=10&$skiptoken=a" with a new token "b" becomes "$top=10&$skiptoken=b".
        if (entitiesResponse.getSkipToken() != null) {
            String fullQueryParam = context.getUriComponents().getQuery() == null ? baseAndCallUri
                    : baseAndCallUri + "?" + context.getUriComponents().getQuery();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(fullQueryParam);
            builder.replaceQueryParam("$skiptoken", entitiesResponse.getSkipToken());
            String nextHref = builder.build().toUriString();
            this.links.add(new Link("next", null, nextHref));
        }
        // Entries stay null when the response has no entity list; each entry is built with XML
        // attributes off.
        if (entitiesResponse.getEntities() != null) {
            entries = Lists.newArrayList();
            for (OEntity entity : entitiesResponse.getEntities()) {
                entries.add(new Entry(entity, context.getRequestBaseUrl(), false));
            }
        }
    }

    public String getXmlBaseAttribute() {
        return xmlBaseAttribute;
    }

    public void setXmlBaseAttribute(String xmlBaseAttribute) {
        this.xmlBaseAttribute = xmlBaseAttribute;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }
}
