// Stand-in for the maker's HTTP client library: the proxy an outgoing client goes through (host, port, credentials, NTLM domain).
package org.jalrenor.client.http.model;

public class ProxyConfig {

    private String host;
    private int port;
    private String username;
    private String password;
    private String domain;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
