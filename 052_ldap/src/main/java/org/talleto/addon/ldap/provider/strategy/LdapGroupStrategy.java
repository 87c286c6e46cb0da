/*
 * Contract for reporting an LDAP user's groups, either matched against synced groups or queried
 * from LDAP by group names.
 */
package org.talleto.addon.ldap.provider.strategy;

import java.util.List;
import java.util.Set;

import org.talleto.addon.ldap.LdapGroup;
import org.talleto.security.GroupInfo;

public interface LdapGroupStrategy {
    Set<LdapGroup> getExistingUserLdapGroups(List<GroupInfo> syncedArtifactoryGroups);

    Set<LdapGroup> getUserGroupsFromLdap(List<String> groupsToQuery);
}
