// Stand-in for the server core: an AQL query being built (the kind of item it finds and its filter).
package org.talleto.aql.api;

import java.util.function.Predicate;

import org.talleto.aql.result.rows.AqlItem;

public abstract class AqlApiElement {

    private Predicate<AqlItem> filter = item -> true;

    public AqlApiElement filter(Predicate<AqlItem> filter) {
        this.filter = filter;
        return this;
    }

    public Predicate<AqlItem> getFilter() {
        return filter;
    }
}
