/*
 * A checksum and size pair whose equality rests on the checksum alone; ordering sorts by size
 * first, then by checksum.
 */
package org.talleto.addon.gems.model;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "checksum")
@AllArgsConstructor
public class EtagEntry implements Comparable<EtagEntry> {
    private final String checksum;
    private final long size;

    @Override
    public int compareTo(@Nonnull EtagEntry o) {
        if (this == o) {
            return 0;
        }

        // Equal checksums must compare as 0 to stay consistent with equals, so a TreeSet holds one
        // entry per checksum whatever the sizes.
        if (checksum.equals(o.getChecksum())) {
            return 0;
        }

        int compare = Long.compare(size, o.size);
        return compare != 0 ? compare : checksum.compareTo(o.getChecksum());
    }

    @Override
    public String toString() {
        return checksum + " " + size;
    }
}
