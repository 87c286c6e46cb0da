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

    /**
     * The MD5 checksum (the actual one, else the original); null when none is known.
     */
    public String getMd5() {
        for (ChecksumInfo checksum : checksums) {
            if (checksum.getType() == ChecksumType.md5) {
                return checksum.getActual() != null ? checksum.getActual() : checksum.getOriginal();
            }
        }
        return null;
    }
}
