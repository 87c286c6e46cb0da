/*
 * Keeps EtagEntry values in a TreeSet sorted by EtagEntry.compareTo, that is by size and then by
 * checksum. getLatestEtag reads the largest end of the set, and truncateToMaxSize trims from the
 * smallest end down to a configured limit.
 */
package org.talleto.addon.gems.model;

import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.talleto.common.ConstantValues;

public class EtagStash {

    private final TreeSet<EtagEntry> stash;

    private final int maxSize;

    public EtagStash(TreeSet<EtagEntry> etags) {
        // A non-null set is used directly rather than copied, so later adds and truncation also
        // change the caller's set.
        this.stash = etags != null ? etags : new TreeSet<>();
        // The limit is read once here, so later configuration changes do not affect an existing
        // stash.
        this.maxSize = ConstantValues.gemsCompactEtagStashSize.getInt();
    }

    public EtagStash() {
        this(null);
    }

    public void add(EtagEntry entry) {
        this.stash.add(entry);
    }

    public void addAll(List<EtagEntry> tags) {
        this.stash.addAll(tags);
    }

    public void clear() {
        this.stash.clear();
    }

    @Nullable
    public EtagEntry getLatestEtag() {

        if (stash.isEmpty()) {
            return null;
        }

        return stash.last();
    }

    public void truncateToMaxSize() {
        while (stash.size() > maxSize) {
            // pollFirst drops the smallest entry; with a limit of 2 and sizes 5, 9 and 12, only
            // the entry of size 5 is removed.
            stash.pollFirst();
        }
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        stash.forEach(entry -> sb.append(entry.toString()).append("\n"));

        if (sb.length() > 0) {
            // Removes the newline after the last entry; an empty stash yields "".
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
}
