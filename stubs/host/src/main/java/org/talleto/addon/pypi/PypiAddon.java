// Stand-in for the server core: the PyPI add-on as the core calls it (reindex from the UI, package metadata for the UI
// and REST).
package org.talleto.addon.pypi;

import org.talleto.addon.Addon;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;

public interface PypiAddon extends Addon {

    void reindex(LocalRepoDescriptor descriptor, boolean async);

    PypiPkgMetadata getPypiMetadata(RepoPath packagePath);

    boolean isPypiFile(RepoPath repoPath);
}
