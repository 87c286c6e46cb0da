package org.jalrenor.repomd.pypi.rest.search;

/**
 * One hit of an XML-RPC search: a release (name, version, summary) and its place in the results.
 */
public class PypiSearchResult {
    private final String name;
    private final String version;
    private final String summary;
    private double ordering;

    public PypiSearchResult(String name, String version, String summary, double ordering) {
        this.name = name;
        this.version = version;
        this.summary = summary;
        this.ordering = ordering;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getSummary() {
        return summary;
    }

    public double getOrdering() {
        return ordering;
    }

    public void setOrdering(double ordering) {
        this.ordering = ordering;
    }
}
