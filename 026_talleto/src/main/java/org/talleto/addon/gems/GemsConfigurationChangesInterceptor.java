/*
 * Runs after the central configuration is saved and calls the gems addon's `afterRepoInit` for
 * each gems repository that is new in this save. New local repositories count only when they are
 * not blacked out; new virtual repositories always count. A repository counts as new when its key
 * is missing from the old configuration's map of the same kind. Nothing runs when the resolved
 * addon reports itself as the default one.
 */
package org.talleto.addon.gems;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GemsConfigurationChangesInterceptor implements ConfigurationChangesInterceptor {

    private final AddonsManager addonsManager;

    @Autowired
    public GemsConfigurationChangesInterceptor(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void onAfterSave(CentralConfigDescriptor newDescriptor,
                            CentralConfigDescriptor oldDescriptor) {
        GemsAddon addon = addonsManager.addonByType(GemsAddon.class);
        // The default addon has no gem support, so setup is skipped when it is the one resolved.
        if (!addon.isDefault()) {
            // Blacked-out local repositories are filtered out; the virtual call passes a predicate
            // that accepts every entry.
            afterRepoInit(newDescriptor.getLocalRepositoriesMap(), oldDescriptor.getLocalRepositoriesMap().keySet(), kv -> !kv.getValue().isBlackedOut(), addon);
            afterRepoInit(newDescriptor.getVirtualRepositoriesMap(), oldDescriptor.getVirtualRepositoriesMap().keySet(), kv -> true, addon);
        }
    }

    private <T extends RepoDescriptor> void afterRepoInit(Map<String, T> newDescriptorRepositoriesMap,
                                                          Set<String> oldDescriptorlRepositoriesKeys,
                                                          Predicate<Map.Entry<String, T>> p, GemsAddon addon) {
        // Example: old keys {a}, new gems repositories {a, b} → only b passes the key filter and
        // is initialised.
        Set<String> newGemsRepos = newDescriptorRepositoriesMap
            .entrySet()
            .stream()
            .filter(kv -> RepoType.Gems.equals(kv.getValue().getType()))
            .filter(p)
            .map(Map.Entry::getKey)
            .filter(key -> !oldDescriptorlRepositoriesKeys.contains(key))
            .collect(Collectors.toSet());

        newGemsRepos.forEach(addon::afterRepoInit);
    }
}
