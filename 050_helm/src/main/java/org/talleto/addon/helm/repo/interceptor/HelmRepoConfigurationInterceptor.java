/*
 * After the central configuration is saved, asks the Helm addon to reindex every local Helm
 * repository, but only when the URL base has changed. Chart URLs written into the indexes depend
 * on that base.
 */
package org.talleto.addon.helm.repo.interceptor;

import java.util.Optional;

import lombok.Setter;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.helm.HelmAddon;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Setter
public class HelmRepoConfigurationInterceptor implements ConfigurationChangesInterceptor {
    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        // The result is true only when an old descriptor exists, its URL base is non-null, and
        // that base differs from the new one. A first save, or a change from a null base to a set
        // one, does not trigger a reindex.
        boolean shouldReIndex = Optional.ofNullable(oldDescriptor)
                .map(CentralConfigDescriptor::getUrlBase)
                .map(l -> !l.equals(newDescriptor.getUrlBase())).orElse(false);

        if (shouldReIndex){
            HelmAddon helmAddon = addonsManager.addonByType(HelmAddon.class);
            newDescriptor.getLocalRepositoriesMap().values().stream()
                    .filter(repo -> repo.getType().equals(RepoType.Helm))
                    .forEach(repo -> helmAddon.requestReindexRepo(repo.getKey(), true));
        }
    }
}
