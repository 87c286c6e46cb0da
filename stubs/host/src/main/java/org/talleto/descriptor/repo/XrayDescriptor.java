// Stand-in for the server core: the Xray part of the central configuration (the scanner's URL and user, this
// server's id there, the proxy to use, the download-blocking switches).
package org.talleto.descriptor.repo;

/**
 * Holds the Xray connection, proxy and download-blocking settings as plain fields, with the
 * unscanned-block timeout starting at 60 seconds. The copy constructor copies field by field, so
 * any new field needs a line there, and passing it null throws NullPointerException.
 */
public class XrayDescriptor {

    private boolean enabled;
    private String baseUrl;
    private String user;
    private String password;
    private String artifactoryId;
    private String xrayId;
    private String proxy;
    private boolean bypassDefaultProxy;
    private boolean allowDownloadsXrayUnavailable;
    private boolean allowBlockedArtifactsDownload;
    private Integer blockUnscannedTimeoutSeconds = 60;

    public XrayDescriptor() {
    }

    /**
     * A copy of the other's values.
     */
    public XrayDescriptor(XrayDescriptor other) {
        enabled = other.enabled;
        baseUrl = other.baseUrl;
        user = other.user;
        password = other.password;
        artifactoryId = other.artifactoryId;
        xrayId = other.xrayId;
        proxy = other.proxy;
        bypassDefaultProxy = other.bypassDefaultProxy;
        allowDownloadsXrayUnavailable = other.allowDownloadsXrayUnavailable;
        allowBlockedArtifactsDownload = other.allowBlockedArtifactsDownload;
        blockUnscannedTimeoutSeconds = other.blockUnscannedTimeoutSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getArtifactoryId() {
        return artifactoryId;
    }

    public void setArtifactoryId(String artifactoryId) {
        this.artifactoryId = artifactoryId;
    }

    public String getXrayId() {
        return xrayId;
    }

    public void setXrayId(String xrayId) {
        this.xrayId = xrayId;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public boolean isBypassDefaultProxy() {
        return bypassDefaultProxy;
    }

    public void setBypassDefaultProxy(boolean bypassDefaultProxy) {
        this.bypassDefaultProxy = bypassDefaultProxy;
    }

    public boolean isAllowDownloadsXrayUnavailable() {
        return allowDownloadsXrayUnavailable;
    }

    public void setAllowDownloadsXrayUnavailable(boolean allowDownloadsXrayUnavailable) {
        this.allowDownloadsXrayUnavailable = allowDownloadsXrayUnavailable;
    }

    public boolean isAllowBlockedArtifactsDownload() {
        return allowBlockedArtifactsDownload;
    }

    public void setAllowBlockedArtifactsDownload(boolean allowBlockedArtifactsDownload) {
        this.allowBlockedArtifactsDownload = allowBlockedArtifactsDownload;
    }

    public Integer getBlockUnscannedTimeoutSeconds() {
        return blockUnscannedTimeoutSeconds;
    }

    public void setBlockUnscannedTimeoutSeconds(Integer blockUnscannedTimeoutSeconds) {
        this.blockUnscannedTimeoutSeconds = blockUnscannedTimeoutSeconds;
    }
}
