package org.talleto.addon.release.bundle;

import lombok.Data;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;

/**
 * A row of the bundle candidates query: an item (repo, path, name, size) with one of its properties (key and value,
 * null for an item without properties).
 */
@Data
public class ReleaseBundleItemRow {
    private String repo;
    private String path;
    private String name;
    private long itemSize;
    private String propKey;
    private String propVal;

    public ReleaseBundleItemRow(AqlItem item) {
        repo = item.getRepo();
        path = item.getPath();
        name = item.getName();
        itemSize = item.getSize();
        if (item instanceof AqlBaseFullRowImpl) {
            propKey = ((AqlBaseFullRowImpl) item).getKey();
            propVal = ((AqlBaseFullRowImpl) item).getValue();
        }
    }
}
