/*
 * Copies the remote-only members of an HTTP repository configuration onto its descriptor after the
 * base class copies the shared ones, and re-orders the central configuration's remote repositories
 * so the descriptor sits at a requested position.
 */
package org.talleto.addon.repository;

import java.util.Map;

import com.google.common.collect.Maps;
import org.talleto.addon.AddonsManager;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.repo.HttpRepositoryConfigurationImpl;
import org.talleto.repo.RepositoryConfiguration;

/**
 * Applies a remote repository configuration onto its descriptor and places it among the configuration's remote
 * repositories.
 */
public class RemoteRepositoryCreateUpdateHelper extends RepositoryCreateUpdateHelper {

    private final HttpRepoDescriptor remoteRepoDescriptor;

    public RemoteRepositoryCreateUpdateHelper(HttpRepoDescriptor remoteRepoDescriptor,
            MutableCentralConfigDescriptor centralConfigDescriptor, AddonsManager addonsManager) {
        super(remoteRepoDescriptor, centralConfigDescriptor);
        this.remoteRepoDescriptor = remoteRepoDescriptor;
    }

    @Override
    public void replaceOrUpdate(RepositoryConfiguration configuration) {
        super.replaceOrUpdate(configuration);
        // The cast requires an HttpRepositoryConfigurationImpl; any other configuration fails with
        // ClassCastException after the shared members were already set.
        HttpRepositoryConfigurationImpl remote = (HttpRepositoryConfigurationImpl) configuration;
        // These members are overwritten even when the configuration holds null.
        remoteRepoDescriptor.setUrl(remote.getUrl());
        remoteRepoDescriptor.setUsername(remote.getUsername());
        remoteRepoDescriptor.setPassword(remote.getPassword());
        remoteRepoDescriptor.setLocalAddress(remote.getLocalAddress());
        remoteRepoDescriptor.setOffline(remote.isOffline());
        remoteRepoDescriptor.setBlackedOut(remote.isBlackedOut());
        remoteRepoDescriptor.setRetrievalCachePeriodSecs(remote.getRetrievalCachePeriodSecs());
        remoteRepoDescriptor.setMissedRetrievalCachePeriodSecs(remote.getMissedRetrievalCachePeriodSecs());
        remoteRepoDescriptor.setUnusedArtifactsCleanupPeriodHours(remote.getUnusedArtifactsCleanupPeriodHours());
        remoteRepoDescriptor.setShareConfiguration(remote.isShareConfiguration());
        remoteRepoDescriptor.setListRemoteFolderItems(remote.isListRemoteFolderItems());
        remoteRepoDescriptor.setXrayIndex(remote.isXrayIndex());
        // A null content synchronisation keeps the descriptor's current one.
        if (remote.getContentSynchronisation() != null) {
            remoteRepoDescriptor.setContentSynchronisation(remote.getContentSynchronisation());
        }
    }

    @Override
    public void placeRepositoryInPosition(int position) {
        Map<String, RemoteRepoDescriptor> remotes = centralConfigDescriptor.getRemoteRepositoriesMap();
        int count = remotes.size();
        // The insertion-ordered copy remembers the original order, since every remote is removed
        // below and re-added from it.
        Map<String, RemoteRepoDescriptor> copy = Maps.newLinkedHashMap(remotes);
        // Example: remotes a, b, c at position 2 come back as a, new, b, c; position 0 becomes 4,
        // which no loop step matches, so the descriptor is appended after the loop.
        position = adjustPosition(position, count);
        int currentPosition = 1;
        for (RemoteRepoDescriptor entry : copy.values()) {
            centralConfigDescriptor.removeRepository(entry.getKey());
        }
        for (RemoteRepoDescriptor entry : copy.values()) {
            if (currentPosition == position) {
                centralConfigDescriptor.addRemoteRepository(remoteRepoDescriptor);
            }
            centralConfigDescriptor.addRemoteRepository(entry);
            currentPosition++;
        }
        // Also covers positions past the end, such as 9 with three remotes.
        if (position > count) {
            centralConfigDescriptor.addRemoteRepository(remoteRepoDescriptor);
        }
        centralConfigDescriptor.conditionallyAddToBackups(remoteRepoDescriptor);
    }
}
