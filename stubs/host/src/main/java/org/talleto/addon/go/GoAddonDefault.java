// Stand-in for the server core: its default (unlicensed) Go add-on, which shows no module info.
package org.talleto.addon.go;

import org.springframework.stereotype.Component;
import org.talleto.repo.RepoPath;

@Component
public class GoAddonDefault implements GoAddon {

    @Override
    public GoMetadataInfo getGoMetadataToUiModel(RepoPath repoPath) {
        return new GoMetadataInfo();
    }

    @Override
    public boolean isGoFile(RepoPath repoPath) {
        return false;
    }
}
