/*
 * Work item naming one repository, whose key is also its unique key, so items for the same
 * repository share one identity.
 */
package org.talleto.addon.debian.index;

import javax.annotation.Nonnull;

import lombok.Data;

import org.talleto.api.repo.WorkItem;

@Data
public class DebianCacheCoordinatesWorkItem extends WorkItem {
    private String repoKey;

    public DebianCacheCoordinatesWorkItem(String repoKey) {
        this.repoKey = repoKey;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return getRepoKey();
    }
}
