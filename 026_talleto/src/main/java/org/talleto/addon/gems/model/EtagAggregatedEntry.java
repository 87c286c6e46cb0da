/*
 * Holds a repository key with its checksum and size as strings; equality and hashing look only at
 * repoKey, and toString joins the three with spaces.
 */
package org.talleto.addon.gems.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "repoKey")
public class EtagAggregatedEntry {

    private final String repoKey;
    private final String checksum;
    private final String size;

    @Override
    public String toString() {
        return repoKey + " " + checksum + " " + size;
    }
}
