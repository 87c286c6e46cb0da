/*
 * Immutable work item for virtual metadata of a repository, distribution and component, with an
 * optional passphrase that the three-argument constructor leaves null. Lombok supplies getters and
 * toString, keeping the passphrase out of toString, while the hand-written equals and hashCode
 * replace generated ones.
 */
package org.talleto.addon.debian.index;

import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.ToString;

import org.talleto.api.repo.WorkItem;

@Data
public final class DebianVirtualMetadataWorkItem extends WorkItem {
    private final String repoKey;
    private final String distribution;
    private final String component;
    @ToString.Exclude
    private final String passphrase;

    public DebianVirtualMetadataWorkItem(String repoKey, String distribution, String component, String passphrase) {
        this.repoKey = repoKey;
        this.distribution = distribution;
        this.component = component;
        this.passphrase = passphrase;
    }

    public DebianVirtualMetadataWorkItem(String repoKey, String distribution, String component) {
        this.repoKey = repoKey;
        this.distribution = distribution;
        this.component = component;
        this.passphrase = null;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        // The key ignores component, so items for different components share a key though equals
        // tells them apart; repo "r" with distribution "d" gives "r/d", without one just "r".
        if (distribution != null) {
            return repoKey + "/" + distribution;
        } else {
            return repoKey;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof matches getClass here because the class is final; the passphrase is left out
        // of equality.
        if (!(o instanceof DebianVirtualMetadataWorkItem)) return false;
        DebianVirtualMetadataWorkItem that = (DebianVirtualMetadataWorkItem) o;
        return Objects.equals(this.repoKey, that.repoKey)
                && Objects.equals(this.distribution, that.distribution)
                && Objects.equals(this.component, that.component);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.repoKey, this.distribution, this.component);
    }
}
