// Stand-in for the server core: its default (unlicensed) Chef add-on, which indexes nothing.
package org.talleto.addon.chef;

import org.springframework.stereotype.Component;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

@Component
public class ChefAddonDefault implements ChefAddon {

    @Override
    public void addCookbook(FileInfo fileInfo) {
    }

    /**
     * No cookbook details: an empty info.
     */
    @Override
    public ChefCookbookInfo getChefCookbookInfo(RepoPath repoPath) {
        return new ChefCookbookInfo();
    }

    @Override
    public boolean isChefCookbookFile(String name) {
        return false;
    }

    @Override
    public void recalculateAll(String repoKey, boolean indexAsync) {
    }

    @Override
    public void calculateVirtualRepoMetadata(String changedRepoKey, String baseUrl) {
    }
}
