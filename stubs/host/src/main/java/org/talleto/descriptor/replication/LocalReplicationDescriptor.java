// Stand-in for the server core: a push replication of the central configuration (a local repository to a target URL).
package org.talleto.descriptor.replication;

import org.talleto.descriptor.repo.ProxyDescriptor;

public class LocalReplicationDescriptor extends ReplicationBaseDescriptor {

    private String url;
    private ProxyDescriptor proxy;
    private int socketTimeoutMillis = 15000;
    private String username;
    private String password;
    private boolean syncStatistics;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ProxyDescriptor getProxy() {
        return proxy;
    }

    public void setProxy(ProxyDescriptor proxy) {
        this.proxy = proxy;
    }

    public int getSocketTimeoutMillis() {
        return socketTimeoutMillis;
    }

    public void setSocketTimeoutMillis(int socketTimeoutMillis) {
        this.socketTimeoutMillis = socketTimeoutMillis;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSyncStatistics() {
        return syncStatistics;
    }

    public void setSyncStatistics(boolean syncStatistics) {
        this.syncStatistics = syncStatistics;
    }
}
