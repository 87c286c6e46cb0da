// Stand-in for the server core: its default (unlicensed) PyPI add-on, which indexes nothing and knows no metadata.
package org.talleto.addon.pypi;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;

@Component
public class PypiAddonDefault implements PypiAddon {

    @Override
    public void reindex(LocalRepoDescriptor descriptor, boolean async) {
    }

    @Override
    public PypiPkgMetadata getPypiMetadata(RepoPath packagePath) {
        return null;
    }

    @Override
    public boolean isPypiFile(RepoPath repoPath) {
        return false;
    }
}
