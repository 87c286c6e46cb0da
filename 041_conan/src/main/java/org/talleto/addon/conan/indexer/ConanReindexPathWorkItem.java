/*
 * A work-queue item naming one repository and path, whose key, equality and hash all come from the
 * same "repoKey|path" string.
 */
package org.talleto.addon.conan.indexer;

import javax.annotation.Nonnull;

import java.beans.ConstructorProperties;

import lombok.Getter;

import org.talleto.workqueue.WorkItem;

@Getter
public class ConanReindexPathWorkItem extends WorkItem {

    private final String repoKey;
    private final String path;

    /**
     * Maps the constructor parameters to the repoKey and path properties for bean-style
     * construction.
     */
    @ConstructorProperties({"repoKey", "path"})
    public ConanReindexPathWorkItem(final String repoKey, final String path)
    {
        this.repoKey = repoKey;
        this.path = path;
    }

    public @Nonnull String getUniqueKey()
    {
        // For example, repoKey "conan-local" and path "pkg/1.0" give "conan-local|pkg/1.0", and a
        // null field becomes "null".
        return repoKey + "|" + path;
    }

    // Two work items are the same when they target the same repo and path
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o instanceof ConanReindexPathWorkItem that) {
            return getUniqueKey().equals(that.getUniqueKey());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same key that equals compares, so equal items always share a hash.
        return getUniqueKey().hashCode();
    }
}
