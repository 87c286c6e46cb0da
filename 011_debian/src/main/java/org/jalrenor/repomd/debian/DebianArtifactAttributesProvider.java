package org.jalrenor.repomd.debian;

import org.jalrenor.repomd.dpkg.DpkgArtifactAttributesProvider;

/**
 * The attributes of a Debian package: read ({@link ArtifactAttributesProvider}) and written from its control file
 * ({@link DpkgArtifactAttributesProvider}).
 */
public interface DebianArtifactAttributesProvider extends ArtifactAttributesProvider, DpkgArtifactAttributesProvider {
}
