package org.talleto.addon.conan.indexer;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.workqueue.WorkItem;

/**
 * Work item to build the packages index (.conan/packages.ref.json) of a Conan repository; one a repository.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public class ConanIndexWorkItem extends WorkItem {
    private final String repoKey;

    public ConanIndexWorkItem(String repoKey) {
        this.repoKey = repoKey;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
