// Stand-in for the server core: the add-on that lists and imports LDAP groups.
package org.talleto.addon.ldapgroup;

import org.talleto.addon.Addon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface LdapUserGroupAddon extends Addon {

    default Set<LdapUserGroup> refreshLdapGroups(String userName, LdapGroupSetting ldapGroupSetting,
            BasicStatusHolder statusHolder) {
        return Collections.emptySet();
    }

    default int importLdapGroupsToArtifactory(List ldapGroups, LdapGroupPopulatorStrategies strategy) {
        return 0;
    }

    default String[] retrieveUserLdapGroups(String userName, LdapGroupSetting ldapGroupSetting) {
        return new String[0];
    }
}
