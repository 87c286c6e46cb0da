// Stand-in for the server core: the rows of a storage query.
package org.talleto.sapi.search;

import java.util.List;

public class VfsQueryResult {

    private final List<VfsQueryRow> rows;

    public VfsQueryResult(List<VfsQueryRow> rows) {
        this.rows = rows;
    }

    public long getCount() {
        return rows.size();
    }

    public List<VfsQueryRow> getAllRows() {
        return rows;
    }
}
