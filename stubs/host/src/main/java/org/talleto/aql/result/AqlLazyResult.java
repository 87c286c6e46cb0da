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

    /**
     * The rows as the result set the caller closes when done.
     */
    public ResultSet getResultSet() {
        return new ResultSet();
    }

    @Override
    public void close() {
    }

    public class ResultSet implements AutoCloseable {

        @Override
        public void close() throws java.sql.SQLException {
            AqlLazyResult.this.close();
        }
    }
}
