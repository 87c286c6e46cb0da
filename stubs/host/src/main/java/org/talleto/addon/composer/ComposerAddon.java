// Stand-in for the server core: the Composer add-on as the core calls it (indexing on storage events, reindex, the
// package view).
package org.talleto.addon.composer;

import org.talleto.addon.Addon;
import org.talleto.repo.RepoPath;

public interface ComposerAddon extends Addon {

    void handlePackageDeployment(RepoPath repoPath);

    void handlePackageDeletion(RepoPath repoPath);

    void recalculateAll(String repoKey, boolean async);

    ComposerMetadataInfo getComposerMetadataInfo(RepoPath repoPath);

    /**
     * Whether a file of that name is a Composer package archive.
     */
    boolean isComposerSupportedExtension(String fileName);
}
