// Stand-in for the server core: reads the rows of a lazy item query as objects of a row type (built from each row, or
// given the row's fields one by one when the type is a RowResult).
package org.talleto.aql.result.rows;

import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.aql.model.DomainSensitiveField;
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
            if (RowResult.class.isAssignableFrom(rowType)) {
                T row = rowType.getConstructor().newInstance();
                put((RowResult) row, item);
                return row;
            }
            return rowType.getConstructor(AqlItem.class).newInstance(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Row type " + rowType.getName() + " can't be made from an item row", e);
        }
    }

    private static void put(RowResult row, AqlItem item) {
        row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.itemId), item.getNodeId());
        row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.itemRepo), item.getRepo());
        row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.itemPath), item.getPath());
        row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.itemName), item.getName());
        row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.itemCreated), item.getCreated());
        row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.itemModified), item.getModified());
        if (item instanceof AqlBaseFullRowImpl) {
            AqlBaseFullRowImpl full = (AqlBaseFullRowImpl) item;
            row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.statDownloads), full.getDownloads());
            row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.propertyKey), full.getKey());
            row.put(new DomainSensitiveField(AqlPhysicalFieldEnum.propertyValue), full.getValue());
        }
    }
}
