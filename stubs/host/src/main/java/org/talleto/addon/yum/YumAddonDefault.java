// Stand-in for the server core: its default (unlicensed) YUM add-on, which calculates no metadata.
package org.talleto.addon.yum;

import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.request.RequestContext;

@Component
public class YumAddonDefault implements YumAddon {

    @Override
    public void requestRpmMetadataCalculation(LocalRepoDescriptor repo, String passphrase, boolean async,
            RepoPath... pathsToCalculate) {
    }

    @Override
    public void invokeVirtualCalculationIfNeeded(RepoPath yumRepoRootPath) {
    }

    @Override
    public void calculateVirtualYumMetadataAsync(RepoPath requestedPath, RequestContext requestContext) {
    }

    @Override
    public void calculateVirtualYumMetadata(RepoPath requestedPath, RequestContext requestContext) {
    }
}
