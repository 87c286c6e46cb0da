/*
 * Binds the shared repository-service base class to the NuGet V3 work context type, passing the
 * context and repository key unchanged.
 */
package org.talleto.addon.nugetv3.repomd;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;

public class NuGetV3ArtifactoryService extends ArtifactoryService<NuGetV3WorkContext> {
    public NuGetV3ArtifactoryService(NuGetV3WorkContext context, String repoKey) {
        super(context, repoKey);
    }
}
