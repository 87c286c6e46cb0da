package org.talleto.addon.conan.indexer;

import javax.annotation.Nonnull;

import lombok.Getter;

import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;
import org.talleto.repo.RepoPath;
import org.talleto.workqueue.WorkItem;

/**
 * Work item to calculate the revisions index of one index folder with an event; the items of one folder are
 * identical work (their events are indexed together).
 */
@Getter
public class ConanMetadataCalculationWorkItem extends WorkItem {
    private final RepoPath path;
    private final ConanIndexEvent indexEvent;

    public ConanMetadataCalculationWorkItem(RepoPath path, ConanIndexEvent indexEvent) {
        this.path = path;
        this.indexEvent = indexEvent;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return path.toPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConanMetadataCalculationWorkItem
                && getUniqueKey().equals(((ConanMetadataCalculationWorkItem) o).getUniqueKey());
    }

    @Override
    public int hashCode() {
        return getUniqueKey().hashCode();
    }
}
