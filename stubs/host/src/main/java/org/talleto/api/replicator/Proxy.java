// Stand-in for the server core: the proxy a replicator goes out through (the server's default proxy).
package org.talleto.api.replicator;

public class Proxy {

    private String host;
    private int port;
    private String username;
    private String password;

    public static Builder builder() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private final Proxy proxy = new Proxy();

        public Builder host(String host) {
            proxy.host = host;
            return this;
        }

        public Builder port(int port) {
            proxy.port = port;
            return this;
        }

        public Builder username(String username) {
            proxy.username = username;
            return this;
        }

        public Builder password(String password) {
            proxy.password = password;
            return this;
        }

        public Proxy build() {
            return proxy;
        }
    }
}
