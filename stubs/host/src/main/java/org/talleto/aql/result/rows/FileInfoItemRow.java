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

    public org.talleto.repo.RepoPath getRepoPath() {
        return org.talleto.aql.util.AqlUtils.fromAql(item);
    }
}
