// Stand-in for the server core: all the rows of an item query.
package org.talleto.aql.result;

import java.util.List;

public class AqlEagerResult<T> {

    private final List<T> results;

    public AqlEagerResult(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }

    public int getSize() {
        return results.size();
    }

    public T getResult(int index) {
        return getResults().get(index);
    }
}
