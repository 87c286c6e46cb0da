/*
 * Work item carrying a parent path and a Conda index event type; Lombok @Data generates its
 * constructor, accessors, equals and hashCode.
 */
package org.talleto.addon.conda.workqueue;

import javax.annotation.Nonnull;

import lombok.Data;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.conda.CondaIndexEvent;

@Data
public class CondaRecalculateMetadataWorkItem extends WorkItem {

    private final RepoPath parentRepoPath;
    private final CondaIndexEvent.EventType eventType;

    @Nonnull
    @Override
    public String getUniqueKey() {
        // For a root path the key is the repository key, e.g. "r"; for path "a/b" it is "r/a/b".
        return parentRepoPath.isRoot() ? parentRepoPath.getRepoKey() : parentRepoPath.getRepoKey() + "/" + parentRepoPath.getPath();
    }
}
