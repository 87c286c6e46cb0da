/*
 * Conan-specific view of a repository's work context: base URL, artifact attributes,
 * checksum-deploy support, metadata cache, timestamp override threshold, the index folder, and
 * expansion of a wildcard package path into concrete removal paths.
 */
package org.jalrenor.repomd.conan.common;

import java.util.List;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.conan.cache.ConanMetadataCache;

public interface ConanWorkContext extends WorkContext {
    String getBaseURL();

    @Nonnull
    ArtifactAttributesProvider getArtifactAttributesProvider();

    boolean isChecksumDeploySupported();

    @Nonnull
    List<String> getPackageRemovalPathCandidates(String packageRootWithAnyRRevPath);

    ConanMetadataCache getConanMetadataCache();

    long overrideTimestampOlderThan();

    /**
     * The folder that the index being worked on lies in.
     */
    String getContextPath();
}
