package org.talleto.addon.support.collectors;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.descriptor.repo.SupportBundleRepoDescriptor;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.support.common.core.exceptions.BundleGenerationException;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleGenerationResult;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.slf4j.Logger;

public interface MicroserviceSupportBundleCollector {

    /**
     * Collects remote app support bundle and stores it under the different repo path, if applicable
     *
     * @param supportBundleConfig The support bundle configuration
     * @param nodes               The applicative nodes to collect
     * @param shouldCollect       True if this type of collector should collect
     * @return The collection result
     */
    List<SupportBundleGenerationResult> collectAndUpload(SupportBundleConfig supportBundleConfig, NodeManifest nodes,
            boolean shouldCollect);

    /**
     * Returns the archive base name without an extension. uploadToPath appends ".zip" itself, so a
     * name that already ends in ".zip" is saved as "name.zip.zip".
     */
    String nodeArchiveName(NodeManifest nodeManifest);

    /**
     * Dumps archive to specified path and saves results
     */
    default void uploadToPath(InputStream stream, NodeManifest node, String path,
            InternalRepositoryService internalRepositoryService, Logger log) {
        RepoPath folderPath = new RepoPathImpl(SupportBundleRepoDescriptor.SUPPORT_BUNDLE_REPO_NAME, path);
        // Creates the folder inside the support bundle repository first, so the archive has a
        // parent to be saved under.
        internalRepositoryService.mkdirs(folderPath);
        String bundleFile = nodeArchiveName(node).concat(".zip");
        RepoPath bundlePath = new RepoPathImpl(folderPath, bundleFile);
        try {
            internalRepositoryService.saveFileInternal(bundlePath, stream);
        } catch (IOException | RepoRejectException e) {
            log.error(e.getMessage(), e);
            // Always throws, so a failed save never reaches the success log below. The caller gets
            // a BundleGenerationException with status 500 and FAILURE for this node.
            throwBundleCreationException(node, e.getMessage());
        }
        log.info("Deployed bundle archive \"{}\" under '{}'", bundleFile, bundlePath);
    }

    /**
     * Never returns normally. It always throws, with a failure result that carries the node and
     * status code 500.
     */
    default void throwBundleCreationException(NodeManifest node, String msg) {
        throw new BundleGenerationException(SupportBundleGenerationResult.builder().statusCode(500)
                .result(BundleCreationStatus.FAILURE)
                .nodeManifest(node)
                .build(), msg);
    }
}
