// Stand-in for the server core: the RubyGems add-on as the core calls it (reindex, a new repository's set-up, a
// gem's details for the UI, clearing the versions caches).
package org.talleto.addon.gems;

import org.talleto.addon.Addon;

public interface GemsAddon extends Addon {

    void reindexAsync(String repoKey);

    void afterRepoInit(String repoKey);

    ArtifactGemsInfo getGemsInfo(String repoKey, String path);

    void versionsReindex(String repoKey);
}
