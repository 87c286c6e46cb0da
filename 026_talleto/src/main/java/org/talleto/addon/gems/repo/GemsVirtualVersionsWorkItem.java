/*
 * A work item requesting a full rebuild of a virtual repository's 'versions', holding only the
 * repo and its key.
 */
package org.talleto.addon.gems.repo;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.virtual.VirtualRepo;

/**
 * A work item for full update of 'versions' in a virtual repository
 */
@EqualsAndHashCode(of = "repoKey", callSuper = false)
public class GemsVirtualVersionsWorkItem extends WorkItem {


    @Getter
    private final String repoKey;
    @Getter
    private final VirtualRepo virtualRepo;

    public GemsVirtualVersionsWorkItem(VirtualRepo virtualRepo) {
        this.repoKey = virtualRepo.getKey();
        this.virtualRepo = virtualRepo;
    }

    /**
     * Because both this key and equals/hashCode depend on the repo key alone, items for the same
     * virtual repo are interchangeable.
     */
    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }
}
