/*
 * Work item for one Puppet module within one repository; both the repo key and the module name are
 * required and fixed at construction, and together they drive equality, hashing and the unique
 * key.
 */
package org.talleto.addon.puppet.common;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;

/**
 * Represents a Puppet module under a given repo, signifying an item that has work to be done
 */
public class PuppetWorkItem extends WorkItem {

    private final String repoKey;
    private final String moduleName;

    public PuppetWorkItem(@Nonnull String repoKey, @Nonnull String moduleName) {
        this.repoKey = Objects.requireNonNull(repoKey, "repo key is required");
        this.moduleName = Objects.requireNonNull(moduleName, "module name is required");
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Joins the two parts with a slash, e.g. repo "puppet-local" and module "stdlib" give
     * "puppet-local/stdlib", so the same module name in different repos yields distinct keys.
     */
    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey + "/" + moduleName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PuppetWorkItem that = (PuppetWorkItem) o;
        return Objects.equals(repoKey, that.repoKey) &&
                Objects.equals(moduleName, that.moduleName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(repoKey, moduleName);
    }
}
