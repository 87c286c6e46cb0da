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

    public String getMd5() {
        return actual(ChecksumType.md5);
    }

    public String getSha1() {
        return actual(ChecksumType.sha1);
    }

    public String getSha256() {
        return actual(ChecksumType.sha256);
    }

    /**
     * The checksum of the type; null when none is known.
     */
    public ChecksumInfo getChecksumInfo(ChecksumType type) {
        for (ChecksumInfo checksum : checksums) {
            if (checksum.getType() == type) {
                return checksum;
            }
        }
        return null;
    }

    /**
     * The actual checksum of the type (else the original one); null when none is known.
     */
    private String actual(ChecksumType type) {
        for (ChecksumInfo checksum : checksums) {
            if (checksum.getType() == type) {
                return checksum.getActual() != null ? checksum.getActual() : checksum.getOriginal();
            }
        }
        return null;
    }
}
