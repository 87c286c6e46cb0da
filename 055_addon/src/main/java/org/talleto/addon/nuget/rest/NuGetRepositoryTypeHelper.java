/*
 * Tells the shared addon type helper that a repository is supported only when its descriptor's
 * type is NuGet.
 */
package org.talleto.addon.nuget.rest;

import org.talleto.addon.common.helper.AddonRepositoryTypeHelper;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

@Component
public class NuGetRepositoryTypeHelper extends AddonRepositoryTypeHelper {

    @Override
    protected boolean supportEnabled(RepoDescriptor descriptor) {
        return descriptor.getType().equals(RepoType.NuGet);
    }
}
