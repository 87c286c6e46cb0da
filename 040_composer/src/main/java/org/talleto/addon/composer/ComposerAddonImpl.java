package org.talleto.addon.composer;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.composer.helpers.ComposerMetadataHelperService;
import org.talleto.addon.composer.index.ComposerDeleteCopyMoveWorkItem;
import org.talleto.addon.composer.index.ComposerPackageWorkItem;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.RequestThreadLocal;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.composer.util.ComposerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Entry point for Composer repository events. It turns deploy, delete and reindex requests into
 * work items and hands them to ComposerService, which does the extraction and indexing.
 */
public class ComposerAddonImpl implements ComposerAddon {

    private static final Logger log = LoggerFactory.getLogger(ComposerAddonImpl.class);

    @Autowired
    private ComposerService composerService;

    @Autowired
    private ComposerMetadataHelperService composerMetadataHelperService;


    /**
     * Hands the deployed package over to the composer service, which extracts its metadata,
     * persists it to properties and indexes it.
     * Note that the service method is annotated with @Async (deferred work queue) so the
     * heavy duty operation of indexing runs later.
     *
     * @param repoPath The path to the available composer package
     */
    @Override
    public void handlePackageDeployment(RepoPath repoPath) {
        String baseUrl = RequestThreadLocal.getBaseUrl();
        log.trace("BaseUrl is: '{}'", (baseUrl != null ? baseUrl : ""));

        // Deployment is skipped only when there is no base URL and no request either. Having just
        // one of them is enough to go on.
        if (StringUtils.isBlank(baseUrl) && RequestThreadLocal.getRequest() == null) {
            log.debug("No request is available for this action");
        } else {
            ComposerPackageWorkItem composerPackageDeployWorkItem =
                    new ComposerPackageWorkItem(repoPath, baseUrl);

            // Defer this event to only happen post commit
            ComposerService composerService = InternalContextHelper.get().beanForType(ComposerService.class);
            composerService.handlePackageDeployment(composerPackageDeployWorkItem);
        }
    }

    @Override
    public void handlePackageDeletion(RepoPath repoPath) {
        PropertiesService propertiesService = InternalContextHelper.get().beanForType(PropertiesService.class);
        Properties props = propertiesService.getProperties(repoPath);

        // Only artifacts that were tagged with composer.name cause a reindex. Untagged or failed
        // artifacts are ignored without any message.
        if (!props.isEmpty()) {
            /* Get the 'name' */
            Set<String> namePropValues = props.get("composer.name");
            if ((namePropValues != null) && !namePropValues.isEmpty()) {
                // If several names are stored, only the first one returned by the set is used.
                String packageName = namePropValues.iterator().next();
                // The base URL is passed on as is, even when it is null.
                String baseUrl = RequestThreadLocal.getBaseUrl();
                ComposerDeleteCopyMoveWorkItem workItem = new ComposerDeleteCopyMoveWorkItem(repoPath, baseUrl,
                        packageName);

                ComposerService composerService = InternalContextHelper.get().beanForType(ComposerService.class);
                composerService.handlePackageDeletion(workItem);

            }
        } else {
            log.debug("No props found for path '{}'", repoPath.toPath());
        }
    }

    @Override
    public void recalculateAll(String repoKey, boolean async) {
        String baseUrl = RequestThreadLocal.getBaseUrl();
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        composerService.reindexAll(repoPath, baseUrl, async);
    }

    /**
     * Will take a supplied fileName and see if it's a supported composer extension.
     *
     * @param fileName A candidate for extension checking.
     * @return true if the filename represents a composer supported extension.
     */
    public boolean isComposerSupportedExtension(String fileName) {
        // A match needs a dot before the extension. With the extension "zip", "a.zip" matches but
        // "azip" does not. A null fileName throws NullPointerException.
        Set<String> extensions = ComposerUtils.EXTENSIONS.keySet();
        for (String ext : extensions) {
            if (fileName.endsWith("." + ext)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ComposerMetadataInfo getComposerMetadataInfo(RepoPath repoPath) {
        return composerMetadataHelperService.getComposerMetadataInfo(repoPath);
    }

    @Override
    public boolean isDefault() {
        return false;
    }



}
