// Stand-in for the server core: one LDAP server of the settings (ldap.<key>.url, .searchBase, .searchFilter,
// .searchSubTree, .managerDn, .managerPassword, .enabled, .pagingSupportEnabled, .emailAttribute).
package org.talleto.descriptor.security.ldap;

import org.talleto.common.ArtifactoryProperties;

public class LdapSetting {

    private String key;
    private boolean enabled = true;
    private String ldapUrl;
    private String searchBase;
    private String searchFilter;
    private boolean searchSubTree = true;
    private String managerDn;
    private String managerPassword;
    private boolean pagingSupportEnabled = true;
    private String emailAttribute = "email";

    public LdapSetting() {
    }

    public LdapSetting(LdapSetting other) {
        key = other.key;
        enabled = other.enabled;
        ldapUrl = other.ldapUrl;
        searchBase = other.searchBase;
        searchFilter = other.searchFilter;
        searchSubTree = other.searchSubTree;
        managerDn = other.managerDn;
        managerPassword = other.managerPassword;
        pagingSupportEnabled = other.pagingSupportEnabled;
        emailAttribute = other.emailAttribute;
    }

    /**
     * The server of that key in the settings, null when the settings have no ldap.<key>.url.
     */
    public static LdapSetting fromSettings(ArtifactoryProperties settings, String key) {
        String prefix = "ldap." + key + ".";
        if (settings.getProperty(prefix + "url", null) == null) {
            return null;
        }
        LdapSetting setting = new LdapSetting();
        setting.key = key;
        setting.enabled = Boolean.parseBoolean(settings.getProperty(prefix + "enabled", "true"));
        setting.ldapUrl = settings.getProperty(prefix + "url", null);
        setting.searchBase = settings.getProperty(prefix + "searchBase", "");
        setting.searchFilter = settings.getProperty(prefix + "searchFilter", null);
        setting.searchSubTree = Boolean.parseBoolean(settings.getProperty(prefix + "searchSubTree", "true"));
        setting.managerDn = settings.getProperty(prefix + "managerDn", null);
        setting.managerPassword = settings.getProperty(prefix + "managerPassword", null);
        setting.pagingSupportEnabled = Boolean.parseBoolean(settings.getProperty(prefix + "pagingSupportEnabled", "true"));
        setting.emailAttribute = settings.getProperty(prefix + "emailAttribute", "email");
        return setting;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLdapUrl() {
        return ldapUrl;
    }

    public void setLdapUrl(String ldapUrl) {
        this.ldapUrl = ldapUrl;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public boolean isSearchSubTree() {
        return searchSubTree;
    }

    public String getManagerDn() {
        return managerDn;
    }

    public void setManagerDn(String managerDn) {
        this.managerDn = managerDn;
    }

    public String getManagerPassword() {
        return managerPassword;
    }

    public void setManagerPassword(String managerPassword) {
        this.managerPassword = managerPassword;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public boolean isPagingSupportEnabled() {
        return pagingSupportEnabled;
    }

    @Override
    public String toString() {
        return key;
    }
}
