package org.talleto.addon.support;

import java.io.IOException;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.CoreAddons;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.common.StatusHolder;
import org.talleto.support.config.bundle.BundleConfiguration;
import org.talleto.support.core.bundle.SupportBundleService;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every operation is gated on the AOL check. When it holds, calls return a neutral value ("", null
 * or false) or do nothing, and only generateSupportBundle throws.
 */
public class SupportAddonImpl implements SupportAddon {
    private static final Logger log = LoggerFactory.getLogger(SupportAddonImpl.class);
    private SupportBundleService supportBundleService;
    private AddonsManager addonsManager;

    @Autowired
    public SupportAddonImpl(SupportBundleService supportBundleService, AddonsManager addonsManager) {
        this.supportBundleService = supportBundleService;
        this.addonsManager = addonsManager;
    }

    @Override
    public boolean isSupportAddonEnabled() {
        // support-bundle addon is disabled only for AOL
        return !isAol();
    }

    public boolean isDefault() {
        return false;
    }

    public String generate(Object bundleConfiguration, String artUrl) {
        // The current epoch millis is used as both id and name, so two calls in the same
        // millisecond get the same id and name.
        long identifier = System.currentTimeMillis();
        // Throws ClassCastException unless the argument is a BundleConfiguration.
        SupportBundleConfig bundleConfig = ArtifactorySupportBundleConfig.builder()
                .id(identifier + "")
                .name(identifier + "")
                .parameters(((BundleConfiguration)bundleConfiguration).toNewModel())
                .build()
                .toCommonSupportBundleModel();

        try {
            // Callers get "" both on AOL and on IOException, so an empty result does not tell them
            // which one happened.
            return isAol() ? "" : supportBundleService.generateSupportBundle(bundleConfig, artUrl);
        } catch (IOException e) {
            log.error("Failed to generate support bundle", e);
            return "";
        }
    }

    public String getBundleInfo(NodeManifest nodeManifest, String artifactoryBaseUrl) {
        return isAol() ? null : supportBundleService.getBundleInfo(nodeManifest, artifactoryBaseUrl);
    }

    public boolean deleteBundle(String bundleId) {
        if (isAol()) {
            return false;
        }

        StatusHolder status = supportBundleService.deleteBundle(bundleId);
        // Success is reported only when the status code is exactly -1.
        return status.getStatusCode() == -1;
    }

    public boolean deleteBundleByName(String bundleName) {
        return isAol() ? false : supportBundleService.deleteArchive(bundleName);
    }

    public String listBundles() {
        return isAol() ? "" : supportBundleService.listBundles();
    }

    public String uiListBundles() {
        return isAol() ? "" : supportBundleService.uiListBundles();
    }


    public FolderDownloadResult downloadBundleArchive(String bundleId) {
        return isAol() ? null : supportBundleService.downloadBundleArchive(bundleId);
    }

    public FolderDownloadResult downloadByBundleName(String bundleName) {

        return isAol() ? null : supportBundleService.downloadByBundleName(bundleName);
    }

    public String generateSupportBundle(ArtifactorySupportBundleConfig bundleInfo, String artifactoryBaseUrl) throws IOException {
        if (isAol()) {
            // This throws on AOL, while the other methods return a neutral value.
            throw new UnsupportedOperationException("Generating support-bundle is blocked.");
        }

        return supportBundleService.generateSupportBundle(bundleInfo.toCommonSupportBundleModel(), artifactoryBaseUrl);
    }

    public String generateClusterNodeSupportBundle(ArtifactorySupportBundleConfig bundleInfo) throws IOException {

        return isAol() ? null : supportBundleService.generateClusterNodeSupportBundle(bundleInfo.toCommonSupportBundleModel());
    }

    public boolean isSupportBundlesRepo(String repoKey) {
        return isAol() ? false : supportBundleService.isSupportBundlesRepo(repoKey);
    }

    public void cleanUp() {
        if (isAol()) {
            return;
        }

        supportBundleService.cleanup();
    }

    public void deleteAll() {
        if (isAol()) {
            return;
        }

        supportBundleService.deleteAll();
    }


    /**
     * The addon is looked up on every call, so the AOL state is never cached here.
     */
    private boolean isAol() {
        return addonsManager.addonByType(CoreAddons.class).isAol();
    }
}
