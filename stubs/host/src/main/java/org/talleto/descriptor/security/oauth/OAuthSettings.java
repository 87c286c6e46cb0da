// Stand-in for the server core: the OAuth section of the security configuration (settings oauth.enableIntegration,
// oauth.persistUsers, oauth.defaultNpm, and oauth.provider.<name>.* for each provider).
package org.talleto.descriptor.security.oauth;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.talleto.common.ArtifactoryProperties;

public class OAuthSettings {

    private Boolean enableIntegration = false;
    private Boolean persistUsers = false;
    private String defaultNpm;
    private List<OAuthProviderSettings> oauthProvidersSettings = new ArrayList<>();

    /**
     * The section the settings give, null when they don't name oauth.enableIntegration.
     */
    public static OAuthSettings fromSettings(ArtifactoryProperties settings) {
        if (settings.getProperty("oauth.enableIntegration", null) == null) {
            return null;
        }
        OAuthSettings oauth = new OAuthSettings();
        oauth.enableIntegration = Boolean.parseBoolean(settings.getProperty("oauth.enableIntegration", null));
        oauth.persistUsers = Boolean.parseBoolean(settings.getProperty("oauth.persistUsers", "false"));
        oauth.defaultNpm = settings.getProperty("oauth.defaultNpm", null);
        for (String name : new TreeSet<>(settings.propertyNames())) {
            String[] parts = name.split("\\.");
            if (parts.length == 4 && parts[0].equals("oauth") && parts[1].equals("provider")
                    && parts[3].equals("providerType")) {
                oauth.oauthProvidersSettings.add(OAuthProviderSettings.fromSettings(settings, parts[2]));
            }
        }
        return oauth;
    }

    public Boolean getEnableIntegration() {
        return enableIntegration;
    }

    public void setEnableIntegration(Boolean enableIntegration) {
        this.enableIntegration = enableIntegration;
    }

    public Boolean getPersistUsers() {
        return persistUsers;
    }

    public void setPersistUsers(Boolean persistUsers) {
        this.persistUsers = persistUsers;
    }

    public String getDefaultNpm() {
        return defaultNpm;
    }

    public void setDefaultNpm(String defaultNpm) {
        this.defaultNpm = defaultNpm;
    }

    public List<OAuthProviderSettings> getOauthProvidersSettings() {
        return oauthProvidersSettings;
    }

    public void setOauthProvidersSettings(List<OAuthProviderSettings> oauthProvidersSettings) {
        this.oauthProvidersSettings = oauthProvidersSettings;
    }
}
