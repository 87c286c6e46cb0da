/*
 * Limits the inherited repository-kind checks to descriptors whose type is Helm, as a Spring
 * component ready for injection.
 */
package org.talleto.addon.helm.rest;

import org.talleto.addon.common.helper.AddonRepositoryTypeHelper;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

@Component
public class HelmRepositoryTypeHelper extends AddonRepositoryTypeHelper {

    /**
     * Supports only repositories of the Helm type.
     */
    @Override
    protected boolean supportEnabled(RepoDescriptor descriptor) {
        // Compares enum constants, and a descriptor with a null type makes this throw
        // NullPointerException.
        return descriptor.getType().equals(RepoType.Helm);
    }
}
