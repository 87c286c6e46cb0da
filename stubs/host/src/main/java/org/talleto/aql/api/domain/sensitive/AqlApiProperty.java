// Stand-in for the server core: the property query of the query language (the properties of the files that match,
// one row each).
package org.talleto.aql.api.domain.sensitive;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.rows.AqlProperty;

public class AqlApiProperty extends AqlBase<AqlApiProperty, AqlProperty> {

    public static AqlApiProperty create() {
        return new AqlApiProperty();
    }

    /**
     * The fields of the file that has the property.
     */
    public static ItemFields item() {
        return new ItemFields();
    }

    public static AqlField key() {
        return new AqlField("key", true);
    }

    public static AqlField value() {
        return new AqlField("value", true);
    }

    /**
     * The file has the property with a value that compares so.
     */
    public static Criterion property(String key, AqlComparatorEnum comparator, Object value) {
        return new PropertyField().property(key, comparator, value);
    }

    @Override
    public boolean isIncludeProperties() {
        return true;
    }

    public static class ItemFields {

        public AqlField repo() {
            return AqlApiItem.repo();
        }

        public AqlField path() {
            return AqlApiItem.path();
        }

        public AqlField name() {
            return AqlApiItem.name();
        }
    }
}
