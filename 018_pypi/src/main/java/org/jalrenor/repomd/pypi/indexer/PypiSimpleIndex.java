/*
 * Holds the sorted entries of a PyPI simple index and renders them as an HTML page with an
 * api-version meta tag, one entry per line in the set's order; an empty set yields a page with an
 * empty body.
 */
package org.jalrenor.repomd.pypi.indexer;

import java.util.SortedSet;

public class PypiSimpleIndex {
    private static final String API_VERSION = "2";
    private SortedSet<PypiIndexEntry> entries;

    public PypiSimpleIndex(SortedSet<PypiIndexEntry> entries) {
        this.entries = entries;
    }

    public SortedSet<PypiIndexEntry> getEntries() {
        return this.entries;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<html><head><title>Simple Index</title>");
        sb.append("<meta name=\"api-version\" value=\"").append(API_VERSION).append("\" /></head><body>\n");
        for (PypiIndexEntry entry : entries) {
            sb.append(entry.toString()).append('\n');
        }
        sb.append("</body></html>");
        return sb.toString();
    }
}
