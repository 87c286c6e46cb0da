/*
 * Shared base for the group strategies. The constructor reads the user, connection settings and
 * group settings out of the context once and keeps them in final fields. search delegates a group
 * setting and a filter to the context's provider.
 */
package org.talleto.addon.ldap.provider.strategy;

import java.util.Set;

import org.talleto.addon.ldap.LdapGroup;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.springframework.ldap.filter.Filter;

public abstract class LdapGroupStrategyBase implements LdapGroupStrategy {
    protected final LdapGroupStrategyContext context;
    protected final LdapUser ldapUser;
    protected final LdapSetting ldapSettings;
    protected final LdapGroupSetting groupSettings;

    protected LdapGroupStrategyBase(LdapGroupStrategyContext context) {
        this.context = context;
        this.ldapUser = context.getLdapUser();
        this.ldapSettings = context.getLdapSettings();
        this.groupSettings = context.getGroupSettings();
    }

    /**
     * The groupSettings parameter shadows the field of the same name; subclasses pass the field
     * in.
     */
    protected Set<LdapGroup> search(LdapGroupSetting groupSettings, Filter filter) {
        return context.getLdapGroupProvider().search(groupSettings, filter);
    }
}
