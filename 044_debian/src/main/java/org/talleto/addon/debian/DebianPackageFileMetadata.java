package org.talleto.addon.debian;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Lombok generates accessors, equals/hashCode and a constructor taking comp, sha1, arch in that
 * order.
 */
@Data
@AllArgsConstructor
class DebianPackageFileMetadata {

    private String comp;    // component name as appears in dists/ folder
    private String sha1;    // SHA1 checksum of the Packages file
    private String arch;    // architecture as appears in dists/ folder
}
