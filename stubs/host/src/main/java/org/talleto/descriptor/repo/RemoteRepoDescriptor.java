// Stand-in for the server core: the configuration of a remote (proxy) repository.
package org.talleto.descriptor.repo;

public class RemoteRepoDescriptor extends RealRepoDescriptor {

    private String url;
    private boolean offline;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    public boolean isLocal() {
        return false;
    }
}
