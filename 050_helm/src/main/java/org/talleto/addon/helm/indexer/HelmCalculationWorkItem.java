package org.talleto.addon.helm.indexer;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

/**
 * Calculates the index.yaml of the local repository of the path. Items of one repository are the same work.
 */
@Data
@EqualsAndHashCode(callSuper = false, of = "repoKey")
public final class HelmCalculationWorkItem extends WorkItem {

    @NonNull
    private final RepoPath path;
    private final String repoKey;

    public HelmCalculationWorkItem(@NonNull RepoPath path) {
        this.path = path;
        this.repoKey = path.getRepoKey();
    }

    @Override
    @Nonnull
    public String getUniqueKey() {
        return repoKey;
    }
}
