// Stand-in for the server core: the Code Center (governance) connection settings of the central configuration.
package org.talleto.descriptor.external;

import org.talleto.common.ArtifactoryProperties;
import org.talleto.descriptor.repo.ProxyDescriptor;

public class BlackDuckSettingsDescriptor {

    private boolean enableIntegration;
    private String serverUri;
    private String username;
    private String password;
    private Long connectionTimeoutMillis;
    private ProxyDescriptor proxy;

    /**
     * The settings' blackduck.enableIntegration, .serverUri, .username, .password, .connectionTimeoutMillis; null
     * when no server URI is set.
     */
    public static BlackDuckSettingsDescriptor fromSettings(ArtifactoryProperties settings) {
        String serverUri = settings.getProperty("blackduck.serverUri", null);
        if (serverUri == null) {
            return null;
        }
        BlackDuckSettingsDescriptor descriptor = new BlackDuckSettingsDescriptor();
        descriptor.setServerUri(serverUri);
        descriptor.setEnableIntegration(Boolean.parseBoolean(settings.getProperty("blackduck.enableIntegration", "false")));
        descriptor.setUsername(settings.getProperty("blackduck.username", null));
        descriptor.setPassword(settings.getProperty("blackduck.password", null));
        descriptor.setConnectionTimeoutMillis(
                Long.parseLong(settings.getProperty("blackduck.connectionTimeoutMillis", "20000")));
        return descriptor;
    }

    public boolean isEnableIntegration() {
        return enableIntegration;
    }

    public void setEnableIntegration(boolean enableIntegration) {
        this.enableIntegration = enableIntegration;
    }

    public String getServerUri() {
        return serverUri;
    }

    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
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

    public Long getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public void setConnectionTimeoutMillis(Long connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    public ProxyDescriptor getProxy() {
        return proxy;
    }

    public void setProxy(ProxyDescriptor proxy) {
        this.proxy = proxy;
    }
}
