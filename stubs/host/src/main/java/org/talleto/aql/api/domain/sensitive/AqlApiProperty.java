// Stand-in for the server core: the property query of the query language (the properties of stored files, one row
// a property).
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlProperty;

public class AqlApiProperty extends AqlBase<AqlApiProperty, AqlProperty> {

    /**
     * A query whose rows carry only the fields it includes (the stand-in's rows carry all).
     */
    public static AqlApiProperty createWithEmptyResults() {
        return new AqlApiProperty();
    }

    public static AqlField key() {
        return new AqlField("key", true);
    }

    public static AqlField value() {
        return new AqlField("value", true);
    }

    /**
     * The fields of the item that holds the property.
     */
    public static ItemFields item() {
        return new ItemFields();
    }

    public static class ItemFields {
        public AqlField repo() {
            return new AqlField("repo", false);
        }
    }
}
