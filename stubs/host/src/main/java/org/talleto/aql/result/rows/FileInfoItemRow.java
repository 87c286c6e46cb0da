// Stand-in for the server core: an item query row of a stored file (repository, folder, name, size).
package org.talleto.aql.result.rows;

public class FileInfoItemRow {

    private final AqlItem item;

    public FileInfoItemRow(AqlItem item) {
        this.item = item;
    }

    public String getRepo() {
        return item.getRepo();
    }

    /**
     * The folder of the file in its repository ("." for the root).
     */
    public String getPath() {
        return item.getPath();
    }

    public String getName() {
        return item.getName();
    }

    public long getSize() {
        return item.getSize();
    }

    /**
     * The id of the stored file.
     */
    public long getItemId() {
        return item.getNodeId();
    }

    /**
     * The key of the property of a property row; null on a row of the file alone.
     */
    public String getPropKey() {
        return item instanceof AqlBaseFullRowImpl ? ((AqlBaseFullRowImpl) item).getKey() : null;
    }

    public String getPropVal() {
        return item instanceof AqlBaseFullRowImpl ? ((AqlBaseFullRowImpl) item).getValue() : null;
    }
}
