// Stand-in for the server core: its default (unlicensed) Composer add-on, which indexes nothing and shows no package.
package org.talleto.addon.composer;

import org.springframework.stereotype.Component;
import org.talleto.repo.RepoPath;

@Component
public class ComposerAddonDefault implements ComposerAddon {

    @Override
    public void handlePackageDeployment(RepoPath repoPath) {
    }

    @Override
    public void handlePackageDeletion(RepoPath repoPath) {
    }

    @Override
    public void recalculateAll(String repoKey, boolean async) {
    }

    @Override
    public ComposerMetadataInfo getComposerMetadataInfo(RepoPath repoPath) {
        return null;
    }

    @Override
    public boolean isComposerSupportedExtension(String fileName) {
        return false;
    }
}
