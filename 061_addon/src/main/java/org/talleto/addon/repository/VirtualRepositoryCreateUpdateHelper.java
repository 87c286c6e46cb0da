/*
 * Applies a virtual repository's settings to its descriptor and places that descriptor in the
 * configuration's ordered list of virtual repositories. Both methods work on the descriptor and
 * the central configuration given to the constructor. replaceOrUpdate lets the parent helper apply
 * the common settings first. It then resolves every member key to an existing descriptor and
 * accepts a default deployment repository only if it is a local member. placeRepositoryInPosition
 * empties the configuration's virtual repositories and adds them back in their old order,
 * inserting this descriptor at the requested 1-based slot.
 */
package org.talleto.addon.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;
import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepositoryConfiguration;
import org.talleto.repo.VirtualRepositoryConfigurationImpl;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * Applies a virtual repository configuration onto its descriptor (its members, which must exist, and its default
 * deployment repository, one of its local members) and places it among the configuration's virtual repositories.
 */
public class VirtualRepositoryCreateUpdateHelper extends RepositoryCreateUpdateHelper {

    private final VirtualRepoDescriptor virtualRepoDescriptor;
    private final InternalRepositoryService repositoryService;

    public VirtualRepositoryCreateUpdateHelper(VirtualRepoDescriptor virtualRepoDescriptor,
            InternalRepositoryService repositoryService, MutableCentralConfigDescriptor centralConfigDescriptor) {
        super(virtualRepoDescriptor, centralConfigDescriptor);
        this.virtualRepoDescriptor = virtualRepoDescriptor;
        this.repositoryService = repositoryService;
    }

    @Override
    public void replaceOrUpdate(RepositoryConfiguration configuration) {
        // The parent's update runs before any member check, so a bad member key below throws after
        // the common settings are already applied. The cast that follows needs a
        // VirtualRepositoryConfigurationImpl; any other type throws ClassCastException.
        super.replaceOrUpdate(configuration);
        VirtualRepositoryConfigurationImpl virtual = (VirtualRepositoryConfigurationImpl) configuration;
        List<RepoDescriptor> members = new ArrayList<>();
        // Members keep the order of the keys, and a key listed twice is added twice. The first
        // unknown key throws before setRepositories, so the descriptor's member list is left as it
        // was.
        for (String key : virtual.getRepositories()) {
            RepoDescriptor member = repositoryService.repoDescriptorByKey(key);
            if (member == null) {
                throw new IllegalArgumentException("Repository '" + key + "' does not exist");
            }
            members.add(member);
        }
        virtualRepoDescriptor.setRepositories(members);
        String deployTo = virtual.getDefaultDeploymentRepo();
        if (StringUtils.isNotBlank(deployTo)) {
            LocalRepoDescriptor local = repositoryService.localRepoDescriptorByKey(deployTo);
            // The check is against the member list just built, not against all local repositories.
            // For members [libs, remote] and deployTo "libs", where libs is local, the value is
            // accepted; a local repository that is not listed as a member is rejected.
            if (local == null || !members.contains(local)) {
                throw new IllegalArgumentException("The default deployment repository '" + deployTo
                        + "' must be a local member of the virtual repository");
            }
            virtualRepoDescriptor.setDefaultDeploymentRepo(local);
        } else {
            // A null or blank value clears any earlier default deployment repository.
            virtualRepoDescriptor.setDefaultDeploymentRepo(null);
        }
    }

    @Override
    public void placeRepositoryInPosition(int position) {
        Map<String, VirtualRepoDescriptor> virtuals = centralConfigDescriptor.getVirtualRepositoriesMap();
        int count = virtuals.size();
        // The copy keeps the original order while the loops below remove every virtual repository
        // from the configuration and add them back.
        Map<String, VirtualRepoDescriptor> copy = Maps.newLinkedHashMap(virtuals);
        position = adjustPosition(position, count);
        for (VirtualRepoDescriptor entry : copy.values()) {
            centralConfigDescriptor.removeRepository(entry.getKey());
        }
        int currentPosition = 1;
        for (VirtualRepoDescriptor entry : copy.values()) {
            // With existing A, B, C (count 3) and an adjusted position of 2, the order becomes A,
            // new, B, C. With a position of 4 nothing is inserted in this loop, and the check
            // after it appends the descriptor at the end.
            if (currentPosition == position) {
                centralConfigDescriptor.addVirtualRepository(virtualRepoDescriptor);
            }
            centralConfigDescriptor.addVirtualRepository(entry);
            currentPosition++;
        }
        if (position > count) {
            centralConfigDescriptor.addVirtualRepository(virtualRepoDescriptor);
        }
        // Runs after the descriptor is back in the configuration, whichever branch added it.
        centralConfigDescriptor.conditionallyAddToBackups(virtualRepoDescriptor);
    }
}
