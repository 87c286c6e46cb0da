/*
 * Applies a release bundles repository configuration to its descriptor and inserts that descriptor
 * into the central configuration's release bundles repositories. replaceOrUpdate runs the base
 * helper's shared update, then fixes the type to ReleaseBundles and sets Xray indexing from the
 * configuration. placeRepositoryInPosition copies the current map in order, clears it and refills
 * it with the new descriptor inserted at the adjusted position.
 */
package org.talleto.addon.repository;

import com.google.common.collect.Maps;

import java.util.Map;

import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.XrayRepoConfig;
import org.talleto.descriptor.repo.releasebundle.ReleaseBundlesRepoDescriptor;
import org.talleto.repo.ReleaseBundlesRepositoryConfiguration;
import org.talleto.repo.RepositoryConfiguration;

public class ReleaseBundlesRepositoryCreateUpdateHelper extends RepositoryCreateUpdateHelper {
    private ReleaseBundlesRepoDescriptor releaseBundlesDescriptor;

    public ReleaseBundlesRepositoryCreateUpdateHelper(ReleaseBundlesRepoDescriptor releaseBundlesRepoDescriptor,
            MutableCentralConfigDescriptor centralConfigDescriptor) {
        super(releaseBundlesRepoDescriptor, centralConfigDescriptor);
        this.releaseBundlesDescriptor = releaseBundlesRepoDescriptor;
    }

    @Override
    public void replaceOrUpdate(RepositoryConfiguration configuration) {
        super.replaceOrUpdate(configuration);
        ReleaseBundlesRepositoryConfiguration releaseBundlesRepositoryConfiguration =
                (ReleaseBundlesRepositoryConfiguration) configuration;

        // The type is always set to ReleaseBundles here, whatever the incoming configuration says.
        releaseBundlesDescriptor.setType(RepoType.ReleaseBundles);
        releaseBundlesDescriptor.setXrayConfig(getXrayConfigFromRepoConfig(releaseBundlesRepositoryConfiguration));
    }

    @Override
    public void placeRepositoryInPosition(int position) {
        // Entries are put straight into the map returned by this getter rather than through an add
        // method, so the reorder below works on that same map object.
        final Map<String, ReleaseBundlesRepoDescriptor> originalRemoteRepos =
                centralConfigDescriptor.getReleaseBundlesRepositoriesMap();
        final int remoteReposCount = originalRemoteRepos.size();
        if (remoteReposCount == 0) {
            // That's easy then...
            centralConfigDescriptor.addReleaseBundlesRepository(releaseBundlesDescriptor);
        } else {
            // I need to copy the map, delete all the repositories and add them again according to the order.
            final Map<String, ReleaseBundlesRepoDescriptor> copy = Maps.newLinkedHashMap(originalRemoteRepos);
            // The copy keeps the original insertion order, which the refill below relies on to
            // keep the other repositories in sequence.
            originalRemoteRepos.clear();
            position = adjustPosition(position, remoteReposCount);
            if (position > remoteReposCount) {
                for (ReleaseBundlesRepoDescriptor entry : copy.values()) {
                    originalRemoteRepos.put(entry.getKey(), entry);
                }
                originalRemoteRepos.put(releaseBundlesDescriptor.getKey(), releaseBundlesDescriptor);
            } else {
                // With entries X, Y and an adjusted position of 1, the descriptor is put before X,
                // giving new, X, Y. A position greater than the count takes the branch above and
                // appends it instead.
                int currentPosition = 1;
                for (ReleaseBundlesRepoDescriptor entry : copy.values()) {
                    if (currentPosition == position) {
                        originalRemoteRepos.put(releaseBundlesDescriptor.getKey(), releaseBundlesDescriptor);
                    }
                    originalRemoteRepos.put(entry.getKey(), entry);
                    currentPosition++;
                }
            }
        }
        centralConfigDescriptor.conditionallyAddToBackups(releaseBundlesDescriptor);
    }

    private XrayRepoConfig getXrayConfigFromRepoConfig(ReleaseBundlesRepositoryConfiguration repoConfig) {
        return populateXrayConfigValues(repoConfig.isXrayIndex());
    }
}
