// Stand-in for the server core: the rows of an item query given as text and composed with query objects, read one by
// one and closed when done.
package org.talleto.aql.result;

import java.util.List;

import org.talleto.aql.result.rows.AqlItem;

public class AqlComposedResult extends AqlLazyResult<AqlItem> {

    public AqlComposedResult(List<AqlItem> rows) {
        super(rows);
    }
}
