/*
 * Holds paging state for a list response and builds the first, current, previous and next links
 * from a base path, an optional module name and optional module groups. The links are computed
 * lazily: first and current are built once and cached, previous is forced to null at offset zero,
 * and next is forced to null once offset plus limit reaches total. setUrlPath must be called
 * before any link getter, because every link starts with urlPath and replaceName reads it. The
 * JsonIgnore fields only shape the links and are not written to the JSON.
 */
package org.jalrenor.repomd.puppet.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

// Show null values
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
// Set JSON properties order
@JsonPropertyOrder({"limit", "offset", "first", "previous", "current", "next"})
public class Pagination {

    @JsonIgnore
    private String moduleName;

    @JsonIgnore
    private String moduleGroups;

    @JsonIgnore
    private String urlPath;

    @JsonProperty("limit")
    private int limit = 20;

    @JsonProperty("offset")
    private int offset = 0;

    @JsonProperty("first")
    private String first;

    @JsonProperty("previous")
    private String previous;

    @JsonProperty("current")
    private String current;

    @JsonProperty("next")
    private String next;

    @JsonProperty("total")
    private int total;

    public void setModuleGroups(String moduleGroups) {
        this.moduleGroups = moduleGroups;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setPrevious(String previous) {
        this.previous = previous;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public String getFirst() {
        if (first == null) {
            first = buildPaginatedUri(0);
        }
        return first;
    }

    public String getCurrent() {
        if (current == null) {
            current = buildPaginatedUri(offset);
        }
        return current;
    }

    public String getPrevious() {
        // The result is clamped at zero, so offset 10 with limit 20 links back to offset 0 rather
        // than -10.
        int newOffset = Math.max(offset - limit, 0);
        if (offset == 0) {
            previous = null;
        } else if (previous == null) {
            previous = buildPaginatedUri(newOffset);
        }
        return previous;
    }

    public String getNext() {
        if (!hasNext()) {
            next = null;
        } else if (next == null) {
            // Example: offset 20, limit 20 and total 50 give a next offset of 40; at offset 40 the
            // sum 60 is not below 50, so next is null.
            next = buildPaginatedUri(offset + limit);
        }
        return next;
    }

    private boolean hasNext() {
        return offset + limit < total;
    }

    // The parameter shadows the field so each link can carry its own offset, while limit stays the
    // current one. With a urlPath ending in modules?query=, the name puppetlabs-apache, limit 20
    // and offset 40, the link ends puppetlabs%2Fapache&limit=20&offset=40.
    private String buildPaginatedUri(int offset) {
        String moduleGroupsParam = moduleGroups == null ? "" : "&module_groups=" + moduleGroups + "&";
        String simplifiedModuleName = moduleName == null ? "" :  replaceName(moduleName) + "&";
        return String.join("", urlPath, simplifiedModuleName, moduleGroupsParam, "limit=", str(limit), "&offset=", str(offset));
    }

    private static String str(int value) {
        return String.valueOf(value);
    }

    public int getTotal() {
        return total;
    }

    private String replaceName(String moduleName) {
        // Only paths containing modules get each hyphen encoded as %2F, which turns author-module
        // into the author/module form.
        if (urlPath.contains("modules") && moduleName!=null) {
            return moduleName.replace("-", "%2F");
        }
        return moduleName;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }
}
