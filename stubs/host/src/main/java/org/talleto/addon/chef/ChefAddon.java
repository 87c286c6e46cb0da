// Stand-in for the server core: the Chef add-on as the core calls it (indexing of stored cookbooks, reindex, the
// metadata of virtual repositories, the cookbook view of the web UI).
package org.talleto.addon.chef;

import org.talleto.addon.Addon;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

public interface ChefAddon extends Addon {

    void addCookbook(FileInfo fileInfo);

    ChefCookbookInfo getChefCookbookInfo(RepoPath repoPath);

    boolean isChefCookbookFile(String name);

    void recalculateAll(String repoKey, boolean indexAsync);

    void calculateVirtualRepoMetadata(String changedRepoKey, String baseUrl);
}
