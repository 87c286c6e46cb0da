/*
 * Declares the support bundle operations that callers use. It can generate a bundle for this node
 * or for a cluster node, and list bundles in a plain form or for the UI. It can download by bundle
 * id or by name, and delete one bundle, one archive or all of them. Callers can also check whether
 * a repository is the support-bundles repository and run cleanup.
 */
package org.talleto.support.core.bundle;

import java.io.IOException;

import org.talleto.api.download.FolderDownloadResult;
import org.talleto.common.StatusHolder;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.manifest.NodeManifest;

/**
 * Support bundles: made, listed, downloaded, deleted and trimmed.
 */
public interface SupportBundleService {

    String getBundleInfo(NodeManifest nodeManifest, String artifactoryBaseUrl);

    String uiListBundles();

    String listBundles();

    String generateClusterNodeSupportBundle(SupportBundleConfig bundleConfig) throws IOException;

    String generateSupportBundle(SupportBundleConfig bundleConfig, String artifactoryBaseUrl) throws IOException;

    FolderDownloadResult downloadBundleArchive(String bundleId);

    StatusHolder deleteBundle(String id);

    boolean deleteArchive(String bundleName);

    FolderDownloadResult downloadByBundleName(String bundleName);

    boolean isSupportBundlesRepo(String repoKey);

    void cleanup();

    void deleteAll();
}
