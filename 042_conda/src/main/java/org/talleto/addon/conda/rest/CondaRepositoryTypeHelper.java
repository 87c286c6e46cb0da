/*
 * Specializes the shared repository-type helper for Conda: supportEnabled is true only when a
 * descriptor's type equals RepoType.Conda; CondaResource calls the inherited type checks.
 */
package org.talleto.addon.conda.rest;

import org.talleto.addon.common.helper.AddonRepositoryTypeHelper;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

@Component
public class CondaRepositoryTypeHelper extends AddonRepositoryTypeHelper {

    @Override
    protected boolean supportEnabled(RepoDescriptor descriptor) {
        return descriptor.getType().equals(RepoType.Conda);
    }
}
