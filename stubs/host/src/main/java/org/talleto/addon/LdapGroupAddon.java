// Stand-in for the server core: the add-on that attaches a user's LDAP groups at login.
package org.talleto.addon;

import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.ldap.LdapUserSearchesHelper;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserGroupInfo;

import java.util.List;
import java.util.Set;

public interface LdapGroupAddon extends Addon {

    default void addExternalGroups(String userName, Set<UserGroupInfo> groups) {
    }

    default void populateGroups(DirContextOperations dirContextOperations, MutableUserInfo userInfo) {
    }

    default void populateGroups(String userDn, MutableUserInfo userInfo) {
    }

    /**
     * Unlicensed: the first enabled LDAP server only.
     */
    default List<LdapSetting> getEnabledLdapSettings() {
        List<LdapSetting> enabled = org.talleto.api.context.ContextHelper.get().getCentralConfig().getDescriptor()
                .getSecurity().getEnabledLdapSettings();
        return enabled.isEmpty() ? enabled : enabled.subList(0, 1);
    }

    default List<LdapUserSearch> getLdapUserSearches(ContextSource ctx, LdapSetting settings, boolean aol) {
        return LdapUserSearchesHelper.getLdapUserSearches(ctx, settings, aol);
    }
}
