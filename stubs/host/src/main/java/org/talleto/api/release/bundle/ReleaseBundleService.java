// Stand-in for the server core: the storage side of release bundles (their files, status, deletes, cleanup).
package org.talleto.api.release.bundle;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.talleto.api.component.ComponentDetails;
import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.bundle.BundleTransactionStatus;
import org.talleto.bundle.BundleType;
import org.talleto.repo.RepoPath;

public interface ReleaseBundleService {

    /**
     * In the background: copies each artifact of the source bundle from its source path (artifact path to source path
     * "<repo>/<path>" in the mapping) to <storing repo>/<name>/<version>/<artifact path> with the artifact's
     * properties, records it as a file of the bundle, then marks the bundle COMPLETE (FAILED when a copy fails).
     */
    void copyBundleArtifactsAsync(ReleaseBundleModel bundle, String storingRepo, Map<String, String> artifactMapping);

    /**
     * Puts a bundle that is not complete back in progress, for a distribution to send it again.
     *
     * @return false when there is no such bundle or it is complete
     */
    boolean redistributeBundle(long bundleId);

    void createBundleNode(long bundleId, RepoPath repoPath, String originalFileDetails);

    void setBundleStatusWithRetries(String name, String version, BundleTransactionStatus status, BundleType type);

    /**
     * Deletes the bundle's rows and blob; with its content, its files too (a source bundle's folder in its storing
     * repository, a target bundle's files that no other bundle has).
     */
    void deleteBundle(ArtifactsBundleModel bundle, boolean deleteContent);

    /**
     * Deletes an incomplete bundle with what it stored so far (its transaction folder, a source bundle's folder).
     */
    void deleteBundle(long bundleId);

    /**
     * Deletes every bundle's rows and blobs (not their files).
     */
    void deleteAllBundles();

    /**
     * The ids of the bundles that are not complete and were created longer ago than the period.
     */
    List<Long> findExpiredBundlesIds(Long periodHours);

    /**
     * Whether the item, or an item under it, is a file of a release bundle.
     */
    boolean isRepoPathRelatedToBundle(RepoPath repoPath);

    /**
     * The component details the file was first stored with as part of a bundle; null when none are known.
     */
    ComponentDetails getOriginalComponentDetails(RepoPath repoPath) throws SQLException;
}
