package org.talleto.addon.yum.interceptor;

import java.util.Map;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.yum.YumAddon;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Intercept configuration changes to repositories with Yum metadata support and
 * trigger metadata calculations if needed.
 */
@Component
public class YumRepoConfigurationInterceptor implements ConfigurationChangesInterceptor {
    @Autowired
    private AddonsManager addonsManager;

    /**
     * Check if configuration changes relate to Yum repositories, and explicitly trigger
     * calculations on those repos if needed.
     *
     * @param descriptor the new descriptor
     * @param oldDescriptor the old descriptor
     */
    @Override
    public void onAfterSave(CentralConfigDescriptor descriptor, CentralConfigDescriptor oldDescriptor) {
        // With no old configuration there is nothing to compare against, so the initial save
        // triggers no calculation.
        if (oldDescriptor == null) {
            // Init
            return;
        }

        Map<String, LocalRepoDescriptor> oldLocals = oldDescriptor.getLocalRepositoriesMap();
        Map<String, LocalRepoDescriptor> newLocals = descriptor.getLocalRepositoriesMap();

        // Recalculate only Yum repos that exist in both configurations, have metadata calculation
        // on in the new one, and changed their file-lists indexing flag.
        oldLocals.values()
                .stream()
                .filter(repo -> repo.getType().equals(RepoType.YUM))
                .filter(repo -> newLocals.get(repo.getKey()) != null && newLocals.get(repo.getKey()).isCalculateYumMetadata())
                .filter(repo -> newLocals.containsKey(repo.getKey()))
                .filter(repo -> repo.isEnableFileListsIndexing() != newLocals.get(repo.getKey())
                        .isEnableFileListsIndexing())
                .forEach(this::invokeCalculationIfNeed);
    }

    private void invokeCalculationIfNeed(LocalRepoDescriptor yumRepoDescriptor) {
        YumAddon yumAddon = addonsManager.addonByType(YumAddon.class);
        // The descriptor passed here comes from the old configuration map.
        yumAddon.requestRpmMetadataCalculation(yumRepoDescriptor, null, true);
    }
}
