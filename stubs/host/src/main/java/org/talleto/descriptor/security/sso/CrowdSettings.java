// Stand-in for the server core: the Atlassian Crowd section of the security configuration (settings crowd.serverUrl,
// crowd.applicationName, crowd.password, crowd.enableIntegration, crowd.sessionValidationInterval,
// crowd.useDefaultProxy, crowd.noAutoUserCreation, crowd.directAuthentication, crowd.allowUserToAccessProfile).
package org.talleto.descriptor.security.sso;

import java.io.Serializable;
import java.util.Objects;

import org.talleto.common.ArtifactoryProperties;

public class CrowdSettings implements Serializable {

    private boolean enableIntegration;
    private String serverUrl;
    private String applicationName;
    private String password;
    private long sessionValidationInterval;
    private boolean useDefaultProxy;
    private boolean noAutoUserCreation;
    private boolean directAuthentication;
    private boolean allowUserToAccessProfile;

    public CrowdSettings() {
    }

    public CrowdSettings(CrowdSettings other) {
        enableIntegration = other.enableIntegration;
        serverUrl = other.serverUrl;
        applicationName = other.applicationName;
        password = other.password;
        sessionValidationInterval = other.sessionValidationInterval;
        useDefaultProxy = other.useDefaultProxy;
        noAutoUserCreation = other.noAutoUserCreation;
        directAuthentication = other.directAuthentication;
        allowUserToAccessProfile = other.allowUserToAccessProfile;
    }

    /**
     * The section the settings give, null when they name no Crowd server.
     */
    public static CrowdSettings fromSettings(ArtifactoryProperties settings) {
        if (settings.getProperty("crowd.serverUrl", null) == null) {
            return null;
        }
        CrowdSettings crowd = new CrowdSettings();
        crowd.serverUrl = settings.getProperty("crowd.serverUrl", null);
        crowd.applicationName = settings.getProperty("crowd.applicationName", null);
        crowd.password = settings.getProperty("crowd.password", null);
        crowd.enableIntegration = Boolean.parseBoolean(settings.getProperty("crowd.enableIntegration", "true"));
        crowd.sessionValidationInterval = Long.parseLong(settings.getProperty("crowd.sessionValidationInterval", "0"));
        crowd.useDefaultProxy = Boolean.parseBoolean(settings.getProperty("crowd.useDefaultProxy", "false"));
        crowd.noAutoUserCreation = Boolean.parseBoolean(settings.getProperty("crowd.noAutoUserCreation", "false"));
        crowd.directAuthentication = Boolean.parseBoolean(settings.getProperty("crowd.directAuthentication", "false"));
        crowd.allowUserToAccessProfile =
                Boolean.parseBoolean(settings.getProperty("crowd.allowUserToAccessProfile", "false"));
        return crowd;
    }

    public boolean isEnableIntegration() {
        return enableIntegration;
    }

    public void setEnableIntegration(boolean enableIntegration) {
        this.enableIntegration = enableIntegration;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getSessionValidationInterval() {
        return sessionValidationInterval;
    }

    public void setSessionValidationInterval(long sessionValidationInterval) {
        this.sessionValidationInterval = sessionValidationInterval;
    }

    public boolean isUseDefaultProxy() {
        return useDefaultProxy;
    }

    public void setUseDefaultProxy(boolean useDefaultProxy) {
        this.useDefaultProxy = useDefaultProxy;
    }

    public boolean isNoAutoUserCreation() {
        return noAutoUserCreation;
    }

    public void setNoAutoUserCreation(boolean noAutoUserCreation) {
        this.noAutoUserCreation = noAutoUserCreation;
    }

    public boolean isDirectAuthentication() {
        return directAuthentication;
    }

    public void setDirectAuthentication(boolean directAuthentication) {
        this.directAuthentication = directAuthentication;
    }

    public boolean isAllowUserToAccessProfile() {
        return allowUserToAccessProfile;
    }

    public void setAllowUserToAccessProfile(boolean allowUserToAccessProfile) {
        this.allowUserToAccessProfile = allowUserToAccessProfile;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CrowdSettings)) {
            return false;
        }
        CrowdSettings other = (CrowdSettings) o;
        return enableIntegration == other.enableIntegration && sessionValidationInterval == other.sessionValidationInterval
                && useDefaultProxy == other.useDefaultProxy && noAutoUserCreation == other.noAutoUserCreation
                && directAuthentication == other.directAuthentication
                && allowUserToAccessProfile == other.allowUserToAccessProfile
                && Objects.equals(serverUrl, other.serverUrl) && Objects.equals(applicationName, other.applicationName)
                && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverUrl, applicationName);
    }
}
