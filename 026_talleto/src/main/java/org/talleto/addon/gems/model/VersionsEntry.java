/*
 * Immutable record of a package name, its versions text and a checksum, whose toString joins the
 * three with single spaces.
 */
package org.talleto.addon.gems.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class VersionsEntry {

    private final String packageName;
    private final String versions;
    private final String checksum;

    @Override
    public String toString() {
        return packageName + " " + versions + " " + checksum;
    }
}
