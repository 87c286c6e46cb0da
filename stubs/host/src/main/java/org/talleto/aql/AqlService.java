// Stand-in for the server core: runs item queries over the stored files of local repositories, caches and
// virtual repositories' own storage (only those the query names, when it names a repository).
package org.talleto.aql;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;

public interface AqlService {

    <T extends org.talleto.aql.result.rows.AqlItem> AqlEagerResult<T> executeQueryEager(AqlBase<?, T> query);

    /**
     * The rows of the query, read one by one.
     */
    default <T extends org.talleto.aql.result.rows.AqlItem> org.talleto.aql.result.AqlLazyResult<T> executeQueryLazy(
            AqlBase<?, T> query) {
        return new org.talleto.aql.result.AqlLazyResult<>(executeQueryEager(query).getResults());
    }

    /**
     * The rows of a query in the query language's text (items.find(...)) joined by the operator with the criteria of
     * the extensions, one row per property of each item found (one without a property for an item that has none), in
     * the order the extensions ask for.
     *
     * @throws IllegalArgumentException when the text can't be read
     */
    org.talleto.aql.result.AqlComposedResult executeQueryLazy(String query,
            org.talleto.aql.model.AqlOperatorEnum operator, AqlBase<?, ?>... extensions);
}
