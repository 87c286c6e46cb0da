// Stand-in for the server core: reads the rows of a lazy item query as objects of a row type (built from each row).
package org.talleto.aql.result.rows;

import org.talleto.aql.result.AqlLazyResult;

public class AqlLazyObjectResultStreamer<T> {

    private final AqlLazyResult<? extends AqlItem> result;
    private final Class<T> rowType;

    public AqlLazyObjectResultStreamer(AqlLazyResult<? extends AqlItem> result, Class<T> rowType) {
        this.result = result;
        this.rowType = rowType;
    }

    /**
     * The next row; null after the last.
     */
    public T getRow() {
        AqlItem item = result.next();
        if (item == null) {
            return null;
        }
        try {
            return rowType.getConstructor(AqlItem.class).newInstance(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Row type " + rowType.getName() + " can't be made from an item row", e);
        }
    }
}
