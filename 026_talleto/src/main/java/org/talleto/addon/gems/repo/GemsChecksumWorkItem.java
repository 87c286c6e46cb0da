/*
 * Work item that carries an etag entry for one repository.
 */
package org.talleto.addon.gems.repo;

import java.beans.ConstructorProperties;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.talleto.addon.gems.model.EtagEntry;
import org.talleto.api.repo.WorkItem;

/**
 * A Gems work item carrying an etag entry for a repository
 **/
@Getter
@Setter
@EqualsAndHashCode(of = "repoKey")
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"repoKey", "entry"})}))
public class GemsChecksumWorkItem extends WorkItem {
    // Equality and hashCode use only this field, so two items for the same repo are equal even
    // when their entries differ.
    private String repoKey;
    private EtagEntry entry;

    @Nonnull
    @Override
    public String getUniqueKey() {
        // Same key format as GemsIndexWorkItem, e.g. repo "gems-local" gives
        // "gems-local/versions".
        return repoKey + "/versions";
    }
}
