package org.talleto.addon.ldap.provider;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.addon.ldap.LdapGroup;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.security.GroupInfo;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Provider that retrieve ldap groups.
 */
public interface LdapGroupProvider {

    /**
     * Return all the ldap groups in the ldap directory.
     *
     * @param ldapGroupSetting - The ldap group settings.
     * @param statusHolder     - A basic status holder that follow the execution of this method.
     * @return All the ldap groups in the ldap directory.
     */
    Set<LdapGroup> retrieveAllLdapGroups(LdapGroupSetting ldapGroupSetting, BasicStatusHolder statusHolder);

    /**
     * Return all the ldap groups that a specific ldap user belongs to.
     *
     * @param userName         - The user name.
     * @param ldapGroupSetting - The ldap group settings.
     * @param statusHolder     - A basic status holder that follow the execution of this method.
     * @return All the ldap groups that a specific ldap user belongs to.
     */
    Set<LdapGroup> retrieveUserLdapGroups(String userName, LdapGroupSetting ldapGroupSetting, BasicStatusHolder statusHolder);

    /**
     * Return all the ldap groups that a specific ldap user belongs to.
     *
     * @param ldapUser              - The ldap user.
     * @param setting               - The ldap group setting.
     * @param searchInGroupHierarchy - specify whether the search will be performed as a recursive search in group hierarchy (to retrieve also indirect group memberships). Otherwise
     *                              just the direct group membership will be retrieved.
     * @param ldapGroupsToSearch    - if specified, the group search will be limited only to these groups (i.e. "white-list")
     * @param externalGroups        - the external groups known to Artifactory
     * @return All the ldap groups that a specific ldap user belongs to.
     */
    Set<LdapGroup> getGroupsForLdapUser(LdapUser ldapUser, LdapGroupSetting setting,
                                        boolean searchInGroupHierarchy, List<String> ldapGroupsToSearch, List<GroupInfo> externalGroups);

    /**
     * Search in LDAP all the entries that represent the specified username.
     *
     * @param template     - LdapTemplate which may search based on admin user info if specified.
     * @param userName     - The user name to search.
     * @param ldapSettings - The ldap settings to search in.
     * @return The ldap user of the specified username.
     */
    DirContextOperations searchUserInLdap(LdapTemplate template, String userName, LdapSetting ldapSettings);

    /**
     * Generates a mapping from a group to its complete group info for given groups
     *
     * @param ldapGroups - The groups to map.
     * @return The mapping.
     */
    Map<String, GroupInfo> generateGroupsMapping(List<GroupInfo> ldapGroups);

    /**
     * Search in LDAP all the entries that match with given ldap settings
     *
     * @param ctx            - Context Source which is used to create a new LDAP template
     * @param ldapSetting    - The ldap settings to search in.
     * @param isAdminContext - Whether the context is an admin context.
     * @return Ldap user searches
     */
    List<LdapUserSearch> getLdapUserSearches(ContextSource ctx, LdapSetting ldapSetting, boolean isAdminContext);
}
