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
        return get(ChecksumType.md5);
    }

    public String getSha1() {
        return get(ChecksumType.sha1);
    }

    public String getSha256() {
        return get(ChecksumType.sha256);
    }

    private String get(ChecksumType type) {
        for (ChecksumInfo checksum : checksums) {
            if (checksum.getType() == type) {
                return checksum.getActual() != null ? checksum.getActual() : checksum.getOriginal();
            }
        }
        return null;
    }
}
