// Stand-in for the server core: the YUM add-on as the core and the other add-ons reach it (through addonByType).
package org.talleto.addon.yum;

import javax.annotation.Nullable;

import org.talleto.addon.Addon;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.request.RequestContext;

public interface YumAddon extends Addon {

    /**
     * Calculates the yum metadata of the given folders, or of the repository's folders at its YUM root depth when
     * none is given.
     */
    void requestRpmMetadataCalculation(LocalRepoDescriptor repo, @Nullable String passphrase, boolean async,
            RepoPath... pathsToCalculate);

    /**
     * Recalculates the merged metadata of the YUM virtual repositories that hold the repository of the path.
     */
    void invokeVirtualCalculationIfNeeded(RepoPath yumRepoRootPath);

    void calculateVirtualYumMetadataAsync(RepoPath requestedPath, @Nullable RequestContext requestContext);

    void calculateVirtualYumMetadata(RepoPath requestedPath, @Nullable RequestContext requestContext);
}
