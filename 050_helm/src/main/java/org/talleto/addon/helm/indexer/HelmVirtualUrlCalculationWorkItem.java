/*
 * Carries the inputs for one Helm virtual-repository URL calculation: the request URL, the custom
 * index path and the resolved local and remote repositories. Equality and hashing use only the
 * custom index path, the same value getUniqueKey turns into a string, so two items for one index
 * path count as the same work.
 */
package org.talleto.addon.helm.indexer;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;

@Data
@EqualsAndHashCode(of = "customIndexPath")
public final class HelmVirtualUrlCalculationWorkItem extends WorkItem {

    private final String requestUrl;
    /**
     * Lombok's generated constructor rejects a null path with a NullPointerException, which
     * getRepoKey and getUniqueKey rely on.
     */
    @NonNull
    private final RepoPath customIndexPath;
    private final Set<LocalRepo> resolvedLocalRepos;
    private final Set<RemoteRepo> resolvedRemoteRepos;

    @SuppressWarnings("unused")
    public String getRepoKey() {
        return customIndexPath.getRepoKey();
    }

    @Override
    @Nonnull
    public String getUniqueKey() {
        return customIndexPath.toPath();
    }
}
