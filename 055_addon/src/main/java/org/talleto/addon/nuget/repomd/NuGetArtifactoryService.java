package org.talleto.addon.nuget.repomd;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.jalrenor.repomd.nuget.NuGetWorkContext;

/**
 * NuGetArtifactoryService is an implementation of the ArtifactoryService for use with a NuGetWorkContext.
 *
 */
public class NuGetArtifactoryService extends ArtifactoryService<NuGetWorkContext> {

    /**
     * Both arguments go unchanged to the ArtifactoryService base constructor. This class only
     * fixes the work context type.
     */
    public NuGetArtifactoryService(NuGetWorkContext workContext, String repoKey) {
        super(workContext, repoKey);
    }
}
