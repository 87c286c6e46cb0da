// Stand-in for the server core: the checksums known of a stored file.
package org.talleto.checksum;

import java.util.LinkedHashSet;
import java.util.Set;

public class ChecksumsInfo {

    private Set<ChecksumInfo> checksums = new LinkedHashSet<>();

    public Set<ChecksumInfo> getChecksums() {
        return checksums;
    }

    public void setChecksums(Set<ChecksumInfo> checksums) {
        this.checksums = checksums;
    }
}
