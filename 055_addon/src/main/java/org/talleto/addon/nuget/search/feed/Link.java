/*
 * An Atom link that XStream writes as a link element, with rel, title and href as its attributes.
 */
package org.talleto.addon.nuget.search.feed;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * An Atom link of a feed or an entry (rel, title, href).
 */
@XStreamAlias("link")
public class Link implements Serializable {

    /**
     * Written as attributes, not child elements; XStream leaves a null field out of the element.
     */
    @XStreamAsAttribute
    private String rel;
    @XStreamAsAttribute
    private String title;
    @XStreamAsAttribute
    private String href;

    /**
     * Lets a link be created empty and filled through its setters.
     */
    public Link() {
    }

    public Link(String rel, String title, String href) {
        this.rel = rel;
        this.title = title;
        this.href = href;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
