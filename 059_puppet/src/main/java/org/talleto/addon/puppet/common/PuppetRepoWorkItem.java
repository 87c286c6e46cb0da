/*
 * Work item that stands for a whole Puppet repository, identified only by its repo key, which must
 * be non-null.
 */
package org.talleto.addon.puppet.common;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;

public class PuppetRepoWorkItem extends WorkItem {

    private String repoKey;

    public PuppetRepoWorkItem(String repoKey) {
        this.repoKey = Objects.requireNonNull(repoKey, "repo key is required");
    }

    public String getRepoKey() {
        return repoKey;
    }

    /**
     * The repo key alone is the unique key, so two items for the same repository, e.g. both keyed
     * "puppet-local", report the same key and are also equal.
     */
    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey;
    }

    @Override
    public String toString() {
        return "PuppetRepoWorkItem{" +
                "repoKey='" + repoKey + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PuppetRepoWorkItem that = (PuppetRepoWorkItem) o;
        return Objects.equals(repoKey, that.repoKey);
    }

    @Override
    public int hashCode() {

        return Objects.hash(repoKey);
    }
}
