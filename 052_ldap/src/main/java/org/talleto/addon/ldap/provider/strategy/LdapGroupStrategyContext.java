/*
 * Holds everything one strategy needs: the user, the connection settings, the group settings and
 * the provider that runs templates and searches. All four fields are final and set only by the
 * constructor, and none is checked for null. A null argument therefore surfaces only when a
 * strategy reads it, typically in the LdapGroupStrategyBase constructor or a later search.
 */
package org.talleto.addon.ldap.provider.strategy;

import org.talleto.addon.ldap.provider.LdapGroupProviderImpl;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public class LdapGroupStrategyContext {
    private final LdapUser ldapUser;
    private final LdapSetting ldapSettings;
    private final LdapGroupSetting groupSettings;
    private final LdapGroupProviderImpl ldapGroupProvider;

    public LdapGroupStrategyContext(LdapUser ldapUser, LdapSetting ldapSettings, LdapGroupSetting groupSettings,
            LdapGroupProviderImpl provider) {
        this.ldapUser = ldapUser;
        this.ldapSettings = ldapSettings;
        this.groupSettings = groupSettings;
        this.ldapGroupProvider = provider;
    }

    public LdapUser getLdapUser() {
        return ldapUser;
    }

    public LdapSetting getLdapSettings() {
        return ldapSettings;
    }

    public LdapGroupSetting getGroupSettings() {
        return groupSettings;
    }

    public LdapGroupProviderImpl getLdapGroupProvider() {
        return ldapGroupProvider;
    }
}
