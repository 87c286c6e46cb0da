// Stand-in for the server core: one LDAP group setting of the settings (ldapGroup.<name>.enabledLdap, .groupBaseDn,
// .groupNameAttribute, .groupMemberAttribute, .descriptionAttribute, .filter, .subTree, .strategy, .enabled).
package org.talleto.descriptor.security.ldap.group;

import org.talleto.common.ArtifactoryProperties;

public class LdapGroupSetting {

    private String name;
    private String enabledLdap;
    private String groupBaseDn;
    private String groupNameAttribute;
    private String groupMemberAttribute;
    private String descriptionAttribute;
    private String filter;
    private boolean subTree = true;
    private LdapGroupPopulatorStrategies strategy = LdapGroupPopulatorStrategies.STATIC;
    private boolean enabled = true;

    /**
     * The group setting of that name in the settings, null when the settings have no ldapGroup.<name>.enabledLdap.
     */
    public static LdapGroupSetting fromSettings(ArtifactoryProperties settings, String name) {
        String prefix = "ldapGroup." + name + ".";
        if (settings.getProperty(prefix + "enabledLdap", null) == null) {
            return null;
        }
        LdapGroupSetting setting = new LdapGroupSetting();
        setting.name = name;
        setting.enabledLdap = settings.getProperty(prefix + "enabledLdap", null);
        setting.groupBaseDn = settings.getProperty(prefix + "groupBaseDn", "");
        setting.groupNameAttribute = settings.getProperty(prefix + "groupNameAttribute", "cn");
        setting.groupMemberAttribute = settings.getProperty(prefix + "groupMemberAttribute", "uniqueMember");
        setting.descriptionAttribute = settings.getProperty(prefix + "descriptionAttribute", "description");
        setting.filter = settings.getProperty(prefix + "filter", "(objectClass=groupOfUniqueNames)");
        setting.subTree = Boolean.parseBoolean(settings.getProperty(prefix + "subTree", "true"));
        setting.strategy = LdapGroupPopulatorStrategies.valueOf(
                settings.getProperty(prefix + "strategy", "static").toUpperCase());
        setting.enabled = Boolean.parseBoolean(settings.getProperty(prefix + "enabled", "true"));
        return setting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnabledLdap() {
        return enabledLdap;
    }

    public void setEnabledLdap(String enabledLdap) {
        this.enabledLdap = enabledLdap;
    }

    public String getGroupBaseDn() {
        return groupBaseDn;
    }

    public void setGroupBaseDn(String groupBaseDn) {
        this.groupBaseDn = groupBaseDn;
    }

    public String getGroupNameAttribute() {
        return groupNameAttribute;
    }

    public void setGroupNameAttribute(String groupNameAttribute) {
        this.groupNameAttribute = groupNameAttribute;
    }

    public String getGroupMemberAttribute() {
        return groupMemberAttribute;
    }

    public void setGroupMemberAttribute(String groupMemberAttribute) {
        this.groupMemberAttribute = groupMemberAttribute;
    }

    public String getDescriptionAttribute() {
        return descriptionAttribute;
    }

    public void setDescriptionAttribute(String descriptionAttribute) {
        this.descriptionAttribute = descriptionAttribute;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isSubTree() {
        return subTree;
    }

    public void setSubTree(boolean subTree) {
        this.subTree = subTree;
    }

    public LdapGroupPopulatorStrategies getStrategy() {
        return strategy;
    }

    public void setStrategy(LdapGroupPopulatorStrategies strategy) {
        this.strategy = strategy;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
