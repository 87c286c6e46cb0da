// Stand-in for the server core: the configuration of a local (hosted) repository.
package org.talleto.descriptor.repo;

public class LocalRepoDescriptor extends RealRepoDescriptor {

    @Override
    public boolean isLocal() {
        return true;
    }
}
