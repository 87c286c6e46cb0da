/*
 * Stores and looks up parsed Debian metadata per artifact, so that packages need not be re-read.
 */
package org.jalrenor.repomd.dpkg.cache;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;

public interface DpkgPackagesMetadataCache {
    DpkgMetadata get(Artifact artifact);

    void put(Artifact artifact, DpkgMetadata metadata);

    void remove(String key);
}
