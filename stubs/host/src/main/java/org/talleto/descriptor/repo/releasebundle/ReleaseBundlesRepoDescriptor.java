// Stand-in for the server core: the configuration of a release bundles repository (a local that keeps release bundles).
package org.talleto.descriptor.repo.releasebundle;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;

public class ReleaseBundlesRepoDescriptor extends LocalRepoDescriptor {

    public ReleaseBundlesRepoDescriptor() {
        setType(RepoType.ReleaseBundles);
    }
}
