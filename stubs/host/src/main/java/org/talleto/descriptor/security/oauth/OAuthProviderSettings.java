// Stand-in for the server core: one OAuth provider of the OAuth section (settings oauth.provider.<name>.providerType,
// .enabled, .id, .secret, .apiUrl, .authUrl, .tokenUrl, .basicUrl, .domain).
package org.talleto.descriptor.security.oauth;

import org.talleto.common.ArtifactoryProperties;

public class OAuthProviderSettings {

    private String name;
    private Boolean enabled = false;
    private String providerType;
    private String id;
    private String secret;
    private String apiUrl;
    private String authUrl;
    private String tokenUrl;
    private String basicUrl;
    private String domain;

    public static OAuthProviderSettings fromSettings(ArtifactoryProperties settings, String name) {
        String prefix = "oauth.provider." + name + ".";
        OAuthProviderSettings provider = new OAuthProviderSettings();
        provider.name = name;
        provider.enabled = Boolean.parseBoolean(settings.getProperty(prefix + "enabled", "true"));
        provider.providerType = settings.getProperty(prefix + "providerType", null);
        provider.id = settings.getProperty(prefix + "id", null);
        provider.secret = settings.getProperty(prefix + "secret", null);
        provider.apiUrl = settings.getProperty(prefix + "apiUrl", null);
        provider.authUrl = settings.getProperty(prefix + "authUrl", null);
        provider.tokenUrl = settings.getProperty(prefix + "tokenUrl", null);
        provider.basicUrl = settings.getProperty(prefix + "basicUrl", null);
        provider.domain = settings.getProperty(prefix + "domain", null);
        return provider;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getBasicUrl() {
        return basicUrl;
    }

    public void setBasicUrl(String basicUrl) {
        this.basicUrl = basicUrl;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
