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

    public org.talleto.repo.RepoPath getRepoPath() {
        return org.talleto.aql.util.AqlUtils.fromAql(item);
    }

    /**
     * The file of the row as storage knows it.
     */
    public org.talleto.fs.FileInfo toFileInfo() {
        return org.talleto.aql.AqlConverts.toFileInfo.apply(item);
    }

    /**
     * The property of the row (of a query that includes properties); null for a row without one.
     */
    public String getPropKey() {
        return item instanceof AqlProperty ? ((AqlProperty) item).getKey() : null;
    }

    public String getPropVal() {
        return item instanceof AqlProperty ? ((AqlProperty) item).getValue() : null;
    }
}
