// Stand-in for the server core: an AQL query being built (the kind of item it finds and its filter), and a criterion of
// a query on the items of type T.
package org.talleto.aql.api;

import java.util.function.Predicate;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlItem;

public abstract class AqlApiElement<T> implements AqlBase.Criterion {

    private Predicate<AqlItem> filter = item -> true;

    public AqlApiElement<T> filter(Predicate<AqlItem> filter) {
        this.filter = filter;
        return this;
    }

    public Predicate<AqlItem> getFilter() {
        return filter;
    }
}
