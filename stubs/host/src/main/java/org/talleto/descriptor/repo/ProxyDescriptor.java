// Stand-in for the server core: an outgoing HTTP proxy of the central configuration.
package org.talleto.descriptor.repo;

public class ProxyDescriptor implements java.io.Serializable {

    private String key = "default";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private String host;
    private int port;
    private String username;
    private String password;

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

    /**
     * As stored (encrypted where the configuration encrypts it).
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Whether the other proxy differs in host, port, user or password.
     */
    public boolean diff(ProxyDescriptor other) {
        return other == null || !(java.util.Objects.equals(getHost(), other.getHost()) && getPort() == other.getPort()
                && java.util.Objects.equals(getUsername(), other.getUsername())
                && java.util.Objects.equals(getPassword(), other.getPassword()));
    }
}
