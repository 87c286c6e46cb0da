/*
 * After each configuration save, tells the NuGet addon about local NuGet repositories that appear
 * in the new configuration but not in the old one. Nothing happens when the addon reports
 * isDefault.
 */
package org.talleto.addon.nuget;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.NuGetAddon;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NuGetConfigurationChangesInterceptor implements ConfigurationChangesInterceptor {

    private final AddonsManager addonsManager;

    @Autowired
    public NuGetConfigurationChangesInterceptor(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void onAfterSave(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
        NuGetAddon addon = addonsManager.addonByType(NuGetAddon.class);
        if (!addon.isDefault()) {
            afterRepoInit(newDescriptor.getLocalRepositoriesMap(), oldDescriptor.getLocalRepositoriesMap().keySet(), addon);
        }
    }

    private void afterRepoInit(Map<String, LocalRepoDescriptor> newDescriptorRepositoriesMap,
            Set<String> oldDescriptorlRepositoriesKeys, NuGetAddon addon) {
        // Keeps keys of NuGet-type, non-blacked-out local repos absent from the old key set. For
        // example, old {a} and new {a, b NuGet, c another type} gives only b. A repo already
        // present under the same key is never reported, even if its type changed.
        Set<String> newLocalNuGetRepos =
                newDescriptorRepositoriesMap
                        .entrySet()
                        .stream()
                        .filter(kv -> RepoType.NuGet.equals(kv.getValue().getType()))
                        .filter(kv -> !kv.getValue().isBlackedOut())
                        .map(Map.Entry::getKey)
                        .filter(key -> !oldDescriptorlRepositoriesKeys.contains(key))
                        .collect(Collectors.toSet());
        newLocalNuGetRepos.forEach(addon::afterRepoInit);
    }
}
