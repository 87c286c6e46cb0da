// Stand-in for the server core: a stored item found by an AQL query.
package org.talleto.aql.result.rows;

public class AqlItem {

    private final String repo;
    private final String path;
    private final String name;
    private final boolean folder;

    /**
     * @param path the folder of the item in its repository, "." for the root
     */
    public AqlItem(String repo, String path, String name, boolean folder) {
        this.repo = repo;
        this.path = path;
        this.name = name;
        this.folder = folder;
    }

    public String getRepo() {
        return repo;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }
}
