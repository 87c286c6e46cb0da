// Stand-in for the server core: the configuration of a local repository (or of a remote's cache).
package org.talleto.descriptor.repo;

public class LocalRepoDescriptor extends RealRepoDescriptor {

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isCache() {
        return false;
    }
}
