// Stand-in for the server core: the security part of the central configuration.
package org.talleto.descriptor.security;

import org.talleto.descriptor.security.signingkeys.SigningKeysSettings;

public class SecurityDescriptor {

    private SigningKeysSettings signingKeysSettings;
    private boolean hideUnauthorizedResources;
    private org.talleto.descriptor.security.debian.DebianSettings debianSettings;

    public SecurityDescriptor() {
    }

    /**
     * A copy whose sections and lists can be changed without changing the original's.
     */
    public SecurityDescriptor(SecurityDescriptor other) {
        signingKeysSettings = other.signingKeysSettings;
        hideUnauthorizedResources = other.hideUnauthorizedResources;
        debianSettings = other.debianSettings;
        httpSsoSettings = other.httpSsoSettings;
        crowdSettings = other.crowdSettings;
        samlSettings = other.samlSettings;
        ldapSettings = new java.util.ArrayList<>(other.ldapSettings);
        ldapGroupSettings = new java.util.ArrayList<>(other.ldapGroupSettings);
    }

    public org.talleto.descriptor.security.debian.DebianSettings getDebianSettings() {
        return debianSettings;
    }

    public void setDebianSettings(org.talleto.descriptor.security.debian.DebianSettings debianSettings) {
        this.debianSettings = debianSettings;
    }

    public SigningKeysSettings getSigningKeysSettings() {
        return signingKeysSettings;
    }

    public void setSigningKeysSettings(SigningKeysSettings signingKeysSettings) {
        this.signingKeysSettings = signingKeysSettings;
    }

    public boolean isHideUnauthorizedResources() {
        return hideUnauthorizedResources;
    }

    public void setHideUnauthorizedResources(boolean hideUnauthorizedResources) {
        this.hideUnauthorizedResources = hideUnauthorizedResources;
    }

    private java.util.List<org.talleto.descriptor.security.ldap.LdapSetting> ldapSettings = new java.util.ArrayList<>();
    private java.util.List<org.talleto.descriptor.security.ldap.group.LdapGroupSetting> ldapGroupSettings =
            new java.util.ArrayList<>();

    private org.talleto.descriptor.security.sso.HttpSsoSettings httpSsoSettings;

    /**
     * A copy: an edit counts once it is set and saved, as with the core's mutable descriptor.
     */
    public org.talleto.descriptor.security.sso.HttpSsoSettings getHttpSsoSettings() {
        return httpSsoSettings == null ? null : new org.talleto.descriptor.security.sso.HttpSsoSettings(httpSsoSettings);
    }

    public void setHttpSsoSettings(org.talleto.descriptor.security.sso.HttpSsoSettings httpSsoSettings) {
        this.httpSsoSettings = httpSsoSettings == null ? null
                : new org.talleto.descriptor.security.sso.HttpSsoSettings(httpSsoSettings);
    }

    private org.talleto.descriptor.security.sso.CrowdSettings crowdSettings;

    /**
     * A copy, as {@link #getHttpSsoSettings}.
     */
    public org.talleto.descriptor.security.sso.CrowdSettings getCrowdSettings() {
        return crowdSettings == null ? null : new org.talleto.descriptor.security.sso.CrowdSettings(crowdSettings);
    }

    public void setCrowdSettings(org.talleto.descriptor.security.sso.CrowdSettings crowdSettings) {
        this.crowdSettings = crowdSettings == null ? null
                : new org.talleto.descriptor.security.sso.CrowdSettings(crowdSettings);
    }

    private org.talleto.descriptor.security.sso.SamlSettings samlSettings;

    /**
     * A copy, as {@link #getHttpSsoSettings}.
     */
    public org.talleto.descriptor.security.sso.SamlSettings getSamlSettings() {
        return samlSettings == null ? null : new org.talleto.descriptor.security.sso.SamlSettings(samlSettings);
    }

    public void setSamlSettings(org.talleto.descriptor.security.sso.SamlSettings samlSettings) {
        this.samlSettings = samlSettings == null ? null
                : new org.talleto.descriptor.security.sso.SamlSettings(samlSettings);
    }

    public java.util.List<org.talleto.descriptor.security.ldap.LdapSetting> getLdapSettings() {
        return ldapSettings;
    }

    public void setLdapSettings(java.util.List<org.talleto.descriptor.security.ldap.LdapSetting> ldapSettings) {
        this.ldapSettings = ldapSettings;
    }

    /**
     * The LDAP server of that key, null when there is none.
     */
    public org.talleto.descriptor.security.ldap.LdapSetting getLdapSettings(String key) {
        return ldapSettings.stream().filter(setting -> setting.getKey().equals(key)).findFirst().orElse(null);
    }

    public java.util.List<org.talleto.descriptor.security.ldap.LdapSetting> getEnabledLdapSettings() {
        return ldapSettings.stream().filter(org.talleto.descriptor.security.ldap.LdapSetting::isEnabled)
                .collect(java.util.stream.Collectors.toList());
    }

    public boolean isLdapEnabled() {
        return !getEnabledLdapSettings().isEmpty();
    }

    public java.util.List<org.talleto.descriptor.security.ldap.group.LdapGroupSetting> getLdapGroupSettings() {
        return ldapGroupSettings;
    }

    public void setLdapGroupSettings(java.util.List<org.talleto.descriptor.security.ldap.group.LdapGroupSetting> settings) {
        this.ldapGroupSettings = settings;
    }

    public void addLdapGroup(org.talleto.descriptor.security.ldap.group.LdapGroupSetting setting) {
        ldapGroupSettings.add(setting);
    }

    /**
     * Puts the changed setting in the place of the one of its name.
     */
    public void ldapGroupSettingChanged(org.talleto.descriptor.security.ldap.group.LdapGroupSetting setting) {
        ldapGroupSettings.replaceAll(old -> old.getName().equals(setting.getName()) ? setting : old);
    }

    public void removeLdap(String key) {
        ldapSettings.removeIf(setting -> setting.getKey().equals(key));
    }

    public void removeLdapGroupsWithLdapSettingsKey(String key) {
        ldapGroupSettings.removeIf(setting -> key.equals(setting.getEnabledLdap()));
    }

    public java.util.List<org.talleto.descriptor.security.ldap.group.LdapGroupSetting> getEnabledLdapGroupSettings() {
        return ldapGroupSettings.stream().filter(org.talleto.descriptor.security.ldap.group.LdapGroupSetting::isEnabled)
                .collect(java.util.stream.Collectors.toList());
    }
}
