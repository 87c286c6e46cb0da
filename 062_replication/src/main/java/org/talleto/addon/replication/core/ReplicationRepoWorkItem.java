/*
 * Work item keyed by repository: its unique key is the repo key, and Lombok's generated equality
 * compares that key, so items for one repository are equal.
 */
package org.talleto.addon.replication.core;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

import org.talleto.api.repo.WorkItem;

@EqualsAndHashCode
public class ReplicationRepoWorkItem extends WorkItem {
    private String repoKey;

    public ReplicationRepoWorkItem(String repoKey) {
        this.repoKey = repoKey;
    }

    @Nonnull
    public String getUniqueKey() {
        return getRepoKey();
    }

    public String getRepoKey() {
        return repoKey;
    }
}
