// Stand-in for the server core: its default (unlicensed) Debian add-on, which calculates no index.
package org.talleto.addon.debian;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.repo.RepoPath;

@Component
public class DebianAddonDefault implements DebianAddon {

    @Override
    public void recalculateAll(RepoBaseDescriptor descriptor, String passphrase, boolean delayed) {
    }

    @Override
    public void calculateVirtualMetadataAfterInternalEvent(String virtualRepoKey, String distribution,
            String component, boolean delayed) {
    }

    @Override
    public boolean hasPrivateKey() {
        return false;
    }

    @Override
    public boolean hasPublicKey() {
        return false;
    }

    @Override
    public DebianMetadataInfo getDebianMetadataInfo(RepoPath path) {
        return null;
    }

    @Override
    public void calculateCachedDebianCoordinates(String repoKey) {
    }
}
