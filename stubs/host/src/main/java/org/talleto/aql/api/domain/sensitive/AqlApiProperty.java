// Stand-in for the server core: the property query of the query language (one row per property of the files found).
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.rows.AqlProperty;

public class AqlApiProperty extends AqlBase<AqlApiProperty, AqlProperty> {

    public static AqlApiProperty create() {
        return createWithEmptyResults();
    }

    /**
     * A query whose rows carry only the fields it includes (the stand-in's rows carry all).
     */
    public static AqlApiProperty createWithEmptyResults() {
        AqlApiProperty query = new AqlApiProperty();
        query.include(key());
        return query;
    }

    public static AqlField key() {
        return new AqlField("key", true);
    }

    public static AqlField value() {
        return new AqlField("value", true);
    }

    /**
     * A property of the file with that key and a value that passes the comparison.
     */
    public static Criterion property(String key, AqlComparatorEnum comparator, Object value) {
        return new PropertyField().property(key, comparator, value);
    }

    /**
     * The fields of the file that has the property.
     */
    public static ItemFields item() {
        return new ItemFields();
    }

    public static class ItemFields {

        public AqlField repo() {
            return AqlApiItem.repo();
        }

        public AqlField itemId() {
            return AqlApiItem.itemId();
        }

        public AqlField path() {
            return AqlApiItem.path();
        }

        public AqlField name() {
            return AqlApiItem.name();
        }
    }
}
