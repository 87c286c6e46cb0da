// Stand-in for the server core: the configuration of a repository that stores or fetches items itself.
package org.talleto.descriptor.repo;

public abstract class RealRepoDescriptor extends RepoBaseDescriptor {

    private boolean blackedOut;
    private boolean offline;

    public boolean isBlackedOut() {
        return blackedOut;
    }

    public void setBlackedOut(boolean blackedOut) {
        this.blackedOut = blackedOut;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    public boolean isReal() {
        return true;
    }

    public abstract boolean isLocal();

    public abstract boolean isCache();
}
