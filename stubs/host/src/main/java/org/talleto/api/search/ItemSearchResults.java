// Stand-in for the server core: the results of a search and how many items matched in all.
package org.talleto.api.search;

import java.util.List;

public class ItemSearchResults<T> {

    private final List<T> results;
    private final long fullResultsCount;

    public ItemSearchResults(List<T> results, long fullResultsCount) {
        this.results = results;
        this.fullResultsCount = fullResultsCount;
    }

    public List<T> getResults() {
        return results;
    }

    public long getFullResultsCount() {
        return fullResultsCount;
    }
}
