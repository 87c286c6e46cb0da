/*
 * Carries a repository path and a passphrase as a work item. Equality and hash code cover both
 * fields, while the unique key is built from the path alone.
 */
package org.talleto.addon.yum.virtual.index;

import javax.annotation.Nonnull;

import org.talleto.api.repo.WorkItem;
import org.talleto.repo.RepoPath;

/**
 * Async work item for generating yum calculation upon a deployed RPM
 */
public class RpmCalculationWorkItem extends WorkItem {

    private final RepoPath path;
    private final String passphrase;

    public RpmCalculationWorkItem(RepoPath path, String passphrase) {
        this.path = path;
        this.passphrase = passphrase;
    }

    public RepoPath getPath() {
        return path;
    }

    public String getPassphrase() {
        return passphrase;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RpmCalculationWorkItem that = (RpmCalculationWorkItem) o;

        if (!(path != null ? path.equals(that.path) : that.path == null)) {
            return false;
        }
        return passphrase != null ? passphrase.equals(that.passphrase) : that.passphrase == null;
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with the multiplier 31, counting null as 0, so items that
        // are equal under equals always hash alike.
        int result = path != null ? path.hashCode() : 0;
        result = 31 * result + (passphrase != null ? passphrase.hashCode() : 0);
        return result;
    }

    @Nonnull
    public String getUniqueKey() {
        // The key is the path string only, so two items for one path with different passphrases
        // return the same key.
        return getPath().toPath();
    }
}
