// Stand-in for the server core: a row of an item query that includes properties: a file with one of its properties.
package org.talleto.aql.result.rows;

public class AqlProperty extends AqlBaseFullRowImpl {

    public AqlProperty(AqlItem item, String key, String value) {
        super(item, key, value);
    }
}
