/*
 * Models the search.json answer for Jackson. NON_NULL inclusion leaves null fields out when
 * writing, so a page without a next URL has no "next" key. ignoreUnknown lets reading skip fields
 * that aren't modeled here. total is a primitive, so it is always written, as 0 when never set.
 */
package org.jalrenor.repomd.composer.model;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The answer of a Composer search (search.json): the packages found, their number, and the URL of the next page.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComposerSearchModel {

    /**
     * A null array is omitted from the JSON, because of NON_NULL.
     */
    private SinglePackageSearchResult[] results;
    private int total;
    private String next;

    public SinglePackageSearchResult[] getResults() {
        return results;
    }

    public void setResults(SinglePackageSearchResult[] results) {
        this.results = results;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    /**
     * One package found: its name, description and page.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SinglePackageSearchResult {

        private String name;
        private String description;
        private String url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Two results of one package (its versions, one a stored file) are one result.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SinglePackageSearchResult)) {
                return false;
            }
            SinglePackageSearchResult that = (SinglePackageSearchResult) o;
            // Equality rests on name alone, so a Set or distinct() over results merges entries of
            // one package even when their descriptions or URLs differ. Objects.equals makes two
            // null names equal.
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            // Objects.hash(name) uses the same single field as equals, which keeps hash-based
            // collections consistent with it.
            return Objects.hash(name);
        }
    }
}
