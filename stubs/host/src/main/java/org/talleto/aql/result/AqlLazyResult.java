// Stand-in for the server core: the rows of an item query, read one by one and closed when done.
package org.talleto.aql.result;

import java.util.Iterator;
import java.util.List;

public class AqlLazyResult<T> implements AutoCloseable {

    private final Iterator<T> rows;

    public AqlLazyResult(List<T> rows) {
        this.rows = rows.iterator();
    }

    /**
     * The next row; null after the last.
     */
    public T next() {
        return rows.hasNext() ? rows.next() : null;
    }

    @Override
    public void close() {
    }
}
