/*
 * Work item requesting a calculation for one repository and distribution, built from a
 * DebianCalculationEvent plus an optional passphrase. Unique key, equals and hashCode use only
 * repo key and distribution, so requests differing only in passphrase count as the same item.
 */
package org.talleto.addon.debian.index;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.api.repo.WorkItem;

public class DebianCalculationWorkItem extends WorkItem {
    String repoKey;
    String distribution;
    String passphrase;

    public DebianCalculationWorkItem(DebianCalculationEvent e, @Nullable String passphrase){
        this.repoKey = e.getRepoKey();
        // A null distribution becomes the empty string, so key and equals never see null; e.g.
        // repo "deb" with no distribution gives key "deb/".
        this.distribution = (e.getDistribution()==null)? "" :e.getDistribution();
        this.passphrase = passphrase;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getDistribution(){
        return distribution;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey+"/"+distribution;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DebianCalculationWorkItem that = (DebianCalculationWorkItem) o;
        return repoKey.equals(that.repoKey) && distribution.equals(that.distribution);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, distribution);
    }

}
