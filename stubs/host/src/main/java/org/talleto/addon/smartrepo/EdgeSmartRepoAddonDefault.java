// Stand-in for the server core: its default Edge smart remote add-on: replication allowed, no upstream kind known.
package org.talleto.addon.smartrepo;

import org.springframework.stereotype.Component;
import org.talleto.api.repo.UpstreamRepoKind;
import org.talleto.model.RemoteRepoConfig;

@Component
public class EdgeSmartRepoAddonDefault implements EdgeSmartRepoAddon {

    @Override
    public void validateReplication() {
    }

    @Override
    public UpstreamRepoKind getUpstreamRepoKind(RemoteRepoConfig remoteRepoConfig) {
        return UpstreamRepoKind.NOT_CONFIGURED;
    }

    @Override
    public UpstreamRepoKind updateUpstreamRepoKind(String repoKey) {
        return UpstreamRepoKind.NOT_CONFIGURED;
    }
}
