// Stand-in for the server core: a search of the stored files by checksum.
package org.talleto.api.search.artifact;

import java.util.EnumMap;
import java.util.Map;

import org.talleto.checksum.ChecksumType;

public class ChecksumSearchControls {

    private final Map<ChecksumType, String> checksums = new EnumMap<>(ChecksumType.class);

    public void addChecksum(ChecksumType type, String value) {
        checksums.put(type, value);
    }

    public Map<ChecksumType, String> getChecksums() {
        return checksums;
    }
}
