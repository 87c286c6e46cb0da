// Stand-in for the server core: the configuration of a remote repository reached over HTTP.
package org.talleto.descriptor.repo;

public class HttpRepoDescriptor extends RemoteRepoDescriptor {

    private String username;
    private String password;
    private ProxyDescriptor proxy;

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

    public ProxyDescriptor getProxy() {
        return proxy;
    }

    public void setProxy(ProxyDescriptor proxy) {
        this.proxy = proxy;
    }
}
