package org.talleto.addon.chef.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;

/**
 * Work item that recalculates the cookbooks index of a virtual repository, whose URLs are built on the base URL.
 */
public class ChefVirtualCookbooksWorkItem extends WorkItem {
    private final String repoKey;
    private final String baseUrl;

    public ChefVirtualCookbooksWorkItem(@Nonnull String repoKey, String baseUrl) {
        this.repoKey = repoKey;
        this.baseUrl = baseUrl;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * One calculation per virtual repository: items of the same repository are the same work, whatever their base URL.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return repoKey.equals(((ChefVirtualCookbooksWorkItem) o).repoKey);
    }

    @Override
    public int hashCode() {
        return repoKey.hashCode();
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
