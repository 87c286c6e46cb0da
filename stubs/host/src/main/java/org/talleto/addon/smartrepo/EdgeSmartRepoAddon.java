// Stand-in for the server core: the smart remote add-on of the Edge licence; EdgeSmartRepoAddonDefault answers
// without one.
package org.talleto.addon.smartrepo;

import org.talleto.addon.Addon;
import org.talleto.api.repo.UpstreamRepoKind;
import org.talleto.model.RemoteRepoConfig;

public interface EdgeSmartRepoAddon extends Addon {

    void validateReplication();

    UpstreamRepoKind getUpstreamRepoKind(RemoteRepoConfig remoteRepoConfig);

    UpstreamRepoKind updateUpstreamRepoKind(String repoKey);
}
