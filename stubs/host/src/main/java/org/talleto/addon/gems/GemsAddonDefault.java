// Stand-in for the server core: its default (unlicensed) RubyGems add-on, which indexes nothing and tells nothing
// of a gem.
package org.talleto.addon.gems;

import org.springframework.stereotype.Component;

@Component
public class GemsAddonDefault implements GemsAddon {

    @Override
    public void reindexAsync(String repoKey) {
    }

    @Override
    public void afterRepoInit(String repoKey) {
    }

    @Override
    public ArtifactGemsInfo getGemsInfo(String repoKey, String path) {
        return null;
    }

    @Override
    public void versionsReindex(String repoKey) {
    }
}
