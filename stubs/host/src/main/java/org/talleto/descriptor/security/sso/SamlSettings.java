// Stand-in for the server core: the SAML section of the security configuration (settings saml.enableIntegration,
// saml.loginUrl, saml.logoutUrl, saml.serviceProviderName, saml.certificate, saml.noAutoUserCreation,
// saml.verifyAudienceRestriction, saml.syncGroups, saml.groupAttribute, saml.emailAttribute).
package org.talleto.descriptor.security.sso;

import java.io.Serializable;

import org.talleto.common.ArtifactoryProperties;

public class SamlSettings implements Serializable {

    private boolean enableIntegration;
    private String loginUrl;
    private String logoutUrl;
    private String serviceProviderName;
    private String certificate;
    private Boolean noAutoUserCreation = false;
    private boolean verifyAudienceRestriction;
    private boolean syncGroups;
    private String groupAttribute;
    private String emailAttribute;

    public SamlSettings() {
    }

    public SamlSettings(SamlSettings other) {
        enableIntegration = other.enableIntegration;
        loginUrl = other.loginUrl;
        logoutUrl = other.logoutUrl;
        serviceProviderName = other.serviceProviderName;
        certificate = other.certificate;
        noAutoUserCreation = other.noAutoUserCreation;
        verifyAudienceRestriction = other.verifyAudienceRestriction;
        syncGroups = other.syncGroups;
        groupAttribute = other.groupAttribute;
        emailAttribute = other.emailAttribute;
    }

    /**
     * The section the settings give, null when they name no identity provider's login URL.
     */
    public static SamlSettings fromSettings(ArtifactoryProperties settings) {
        if (settings.getProperty("saml.loginUrl", null) == null) {
            return null;
        }
        SamlSettings saml = new SamlSettings();
        saml.enableIntegration = Boolean.parseBoolean(settings.getProperty("saml.enableIntegration", "true"));
        saml.loginUrl = settings.getProperty("saml.loginUrl", null);
        saml.logoutUrl = settings.getProperty("saml.logoutUrl", null);
        saml.serviceProviderName = settings.getProperty("saml.serviceProviderName", null);
        saml.certificate = settings.getProperty("saml.certificate", null);
        saml.noAutoUserCreation = Boolean.parseBoolean(settings.getProperty("saml.noAutoUserCreation", "false"));
        saml.verifyAudienceRestriction =
                Boolean.parseBoolean(settings.getProperty("saml.verifyAudienceRestriction", "false"));
        saml.syncGroups = Boolean.parseBoolean(settings.getProperty("saml.syncGroups", "false"));
        saml.groupAttribute = settings.getProperty("saml.groupAttribute", null);
        saml.emailAttribute = settings.getProperty("saml.emailAttribute", null);
        return saml;
    }

    public boolean isEnableIntegration() {
        return enableIntegration;
    }

    public void setEnableIntegration(boolean enableIntegration) {
        this.enableIntegration = enableIntegration;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public void setServiceProviderName(String serviceProviderName) {
        this.serviceProviderName = serviceProviderName;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public Boolean getNoAutoUserCreation() {
        return noAutoUserCreation;
    }

    public void setNoAutoUserCreation(Boolean noAutoUserCreation) {
        this.noAutoUserCreation = noAutoUserCreation;
    }

    public boolean isVerifyAudienceRestriction() {
        return verifyAudienceRestriction;
    }

    public void setVerifyAudienceRestriction(boolean verifyAudienceRestriction) {
        this.verifyAudienceRestriction = verifyAudienceRestriction;
    }

    public boolean isSyncGroups() {
        return syncGroups;
    }

    public void setSyncGroups(boolean syncGroups) {
        this.syncGroups = syncGroups;
    }

    public String getGroupAttribute() {
        return groupAttribute;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }
}
