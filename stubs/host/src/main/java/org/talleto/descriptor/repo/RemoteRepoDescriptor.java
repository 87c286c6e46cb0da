// Stand-in for the server core: the configuration of a remote repository (its URL and format settings).
package org.talleto.descriptor.repo;

public abstract class RemoteRepoDescriptor extends RealRepoDescriptor {

    private String url;
    private BowerConfiguration bower;
    private VcsConfiguration vcs = new VcsConfiguration();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BowerConfiguration getBower() {
        return bower;
    }

    public void setBower(BowerConfiguration bower) {
        this.bower = bower;
    }

    public VcsConfiguration getVcs() {
        return vcs;
    }

    public void setVcs(VcsConfiguration vcs) {
        this.vcs = vcs;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCache() {
        return false;
    }
}
