package org.talleto.addon.conan.indexer;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.workqueue.WorkItem;

/**
 * Work item to add a recipe to, or remove it from, the packages index of its Conan repository; the items of one
 * repository are identical work (they are applied together).
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public class ConanIncrementalIndexWorkItem extends WorkItem {
    private final String repoKey;
    /**
     * A path in the recipe's folder (user/name/version/channel/...).
     */
    private final String path;
    private final boolean add;

    public ConanIncrementalIndexWorkItem(String repoKey, String path, boolean add) {
        this.repoKey = repoKey;
        this.path = path;
        this.add = add;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
