package org.talleto.addon.ldap.provider;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.LdapGroupAddon;
import org.talleto.addon.ldap.LdapGroup;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.ldap.LdapService;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.security.SecurityDescriptor;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * A general utility class for populating Artifactory LDAP groups into Artifactory users.<br>
 * Using Artifactory Security API and Ldap Services API to provide the necessary external Ldap group and user information
 */
public class ArtifactoryLdapGroupsPopulator implements LdapGroupAddon {
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryLdapGroupsPopulator.class);

    @Autowired
    private CentralConfigService centralConfig;

    @Autowired
    private LdapGroupProvider ldapGroupProvider;

    @Autowired
    private LdapService ldapService;

    @Autowired
    private UserGroupService userGroupService;

    @Override
    public void addExternalGroups(String userName, Set<UserGroupInfo> groups) {
        log.debug("Finding user: '{}' from Database", userName);
        UserInfo userInfo = userGroupService.findUser(userName);

        List<LdapGroupSetting> enabledLdapGroupSettings = getEnabledLdapGroupSettings();
        for (LdapGroupSetting ldapGroupSetting : enabledLdapGroupSettings) {
            String enabledLdapKey = ldapGroupSetting.getEnabledLdap();
            LdapSetting setting = centralConfig.getDescriptor().getSecurity().getLdapSettings(enabledLdapKey);
            if (setting != null && setting.isEnabled()) {
                // A user who is not found under this LDAP setting gets no groups from it.
                LdapUser ldapUser = ldapService.getDnFromUserName(setting, userInfo.getUsername());
                if (ldapUser != null) {
                    MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(userInfo);
                    // populateGroups reads every enabled group setting itself, not only the one in
                    // this loop iteration.
                    populateGroups(ldapUser.getDn(), mutableUserInfo);
                    Set<UserGroupInfo> userGroupInfos = mutableUserInfo.getGroups();
                    for (UserGroupInfo info : userGroupInfos) {
                        groups.add(info);
                    }
                }
            } else {
                log.debug("Ldap group {} uses a disabled or non existent ldap settings: {}", ldapGroupSetting, enabledLdapKey);
            }
        }
        if (!userInfo.isTransientUser()) {
            MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(userGroupService.findUser(userName));
            userGroupService.updateUser(mutableUserInfo, false);
        }
    }

    private List<LdapGroupSetting> getEnabledLdapGroupSettings() {
        return centralConfig.getDescriptor().getSecurity().getEnabledLdapGroupSettings();
    }

    @Override
    public void populateGroups(String userDn, MutableUserInfo userInfo) {
        // Wrapping the DN lets the other overload read it back through getNameInNamespace.
        populateGroups(new DirContextAdapter(userDn), userInfo);
    }

    @Override
    public List<LdapSetting> getEnabledLdapSettings() {
        return centralConfig.getDescriptor().getSecurity().getEnabledLdapSettings();
    }

    @Override
    public List<LdapUserSearch> getLdapUserSearches(ContextSource ctx, LdapSetting settings, boolean aol) {
        return ldapGroupProvider.getLdapUserSearches(ctx, settings, aol);
    }

    @Override
    public void populateGroups(DirContextOperations dirContextOperations, MutableUserInfo userInfo) {
        log.debug("Populating External groups");

        SecurityDescriptor securityDescriptor = centralConfig.getDescriptor().getSecurity();
        List<LdapGroupSetting> enabledLdapGroupSettings = securityDescriptor.getEnabledLdapGroupSettings();

        // With no enabled group settings the user's groups are left untouched and nothing is
        // saved.
        if (enabledLdapGroupSettings == null || enabledLdapGroupSettings.isEmpty()) {
            log.debug("LDAP Group settings are null or not enabled");
            return;
        }

        LdapUser ldapUser = new LdapUser(userInfo.getUsername(), dirContextOperations.getNameInNamespace());
        Set<LdapGroup> result = Sets.newHashSet();

        //retrieve artifactory external ldap groups and generate mapping
        Map<String, GroupInfo> externalLdapGroups = getExternalLdapGroups();
        List<String> ldapGroupsToSearch;
        // A positive threshold passes the names of all ldap-realm Artifactory groups as a search
        // white-list. Otherwise an empty list means no white-list. Only the sign of the threshold
        // matters here.
        if (ConstantValues.ldapGroupNamesSearchFilterThreshold.getLong() > 0) {
            ldapGroupsToSearch = new ArrayList<>(externalLdapGroups.keySet());
        } else {
            ldapGroupsToSearch = Collections.emptyList();
        }
        for (LdapGroupSetting enabledLdapGroupSetting : enabledLdapGroupSettings) {
            // Results from every group setting are merged into one set, so a group found by two
            // settings appears once.
            result.addAll(ldapGroupProvider.getGroupsForLdapUser(ldapUser, enabledLdapGroupSetting, true,
                    ldapGroupsToSearch, new ArrayList<>(externalLdapGroups.values())));
        }
        log.debug("The user: '{}' has {} groups", userInfo.getUsername(), userInfo.getGroups().size());
        log.debug("The user: '{}' is in the following internal groups: {}", userInfo.getUsername(),
                userInfo.getGroups());
        // Re-keys the same groups by group name, so the lookup by LDAP group name below does not
        // depend on the service's map keys.
        Map<String, GroupInfo> artifactoryExternalGroups = Maps.newHashMap();

        externalLdapGroups.values().forEach(externalGroup -> {
            GroupInfo info = artifactoryExternalGroups.put(externalGroup.getGroupName(), externalGroup);
        });

        boolean groupsAssociatedToUser = false;
        for (LdapGroup ldapGroup : result) {
            log.debug("The user: '{}' is in LDAP group: '{}'", ldapUser, ldapGroup);
            MutableGroupInfo group = InfoFactoryHolder.get().createGroup();
            group.setGroupName(ldapGroup.getGroupName());
            group.setDescription(ldapGroup.getDescription());
            group.setRealm("ldap");
            boolean artifactoryGroupExists = artifactoryExternalGroups.containsKey(group.getGroupName());

            // This flag is set only for a matching Artifactory group the user does not yet have.
            // It forces a save even when no group is removed.
            if (!userInfo.isInGroup(group.getGroupName()) && artifactoryGroupExists) {
                log.debug("ldap group {} exist in artifactory but not assign to user: '{}' ",
                        group.getGroupName(), userInfo.getUsername());
                groupsAssociatedToUser = true;
            }

            // LDAP groups with no same-named ldap-realm Artifactory group are ignored. Groups are
            // assigned here, never created.
            if (artifactoryGroupExists) {
                log.debug("The user: '{}' is being associated with LDAP Artifactory group: '{}'", ldapUser, ldapGroup);
                GroupInfo groupInfo = artifactoryExternalGroups.get(group.getGroupName());
                // Group admin is only ever set to true here and never cleared.
                if (groupInfo != null && groupInfo.isAdminPrivileges()) {
                    //the group has admin privileges, so the user becomes a group admin
                    userInfo.setGroupAdmin(true);
                }
                //associate the user with the group
                userInfo.addGroup(externalLdapGroups.get(ldapGroup.getGroupName()));
            }
        }

        // Sync runs after the additions, so newly assigned groups are checked against the LDAP
        // result too.
        syncArtifactoryAndLdapUserGroup(userInfo, result, groupsAssociatedToUser);
        log.debug("The user: '{}' has {} groups", userInfo.getUsername(), userInfo.getGroups().size());
        log.debug("The user: '{}' is in the following groups: {}", userInfo.getUsername(), userInfo.getGroups());
        log.debug("External Groups populated");
    }

    private Map<String, GroupInfo> getExternalLdapGroups() {
        // Keeps only groups whose realm is "ldap". toMap cannot see duplicate keys because the
        // entries come from a map.
        return userGroupService.getAllExternalGroups().entrySet().stream()
                .filter(e -> e.getValue().getRealm().equals("ldap"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Syncs between the artifactory user groups and the associated ldap groups
     *
     * @param userInfo                  - artifactory user
     * @param ldapGroups                - ldap groups associated with user
     * @param groupsAssociatedWithUser  - whether existing ldap groups were newly associated with the user
     */
    private void syncArtifactoryAndLdapUserGroup(MutableUserInfo userInfo, Set<LdapGroup> ldapGroups, boolean groupsAssociatedWithUser) {
        log.debug("starting user: '{}' ldap group sync", userInfo.getUsername());

        // Non-ldap groups are always kept. Ldap-realm groups are kept only if LDAP still reports
        // them for the user.
        Set<UserGroupInfo> userGroupInfoSet = userInfo.getGroups();
        Set<UserGroupInfo> syncUserGroupInfoSet = new HashSet<>();

        // validate user group against the ldap groups
        for (UserGroupInfo userGroupInfo : userGroupInfoSet) {
            // The probe carries only the group name, so it matches only if LdapGroup equality
            // ignores description and DN.
            if (isUserGroupValid(ldapGroups, userGroupInfo)) {
                log.debug("group {} is valid", userGroupInfo.getGroupName());
                syncUserGroupInfoSet.add(userGroupInfo);
            }
        }

        //check if user groups have been changed
        if (isUserGroupsHasBeenChanged(userGroupInfoSet, syncUserGroupInfoSet) || groupsAssociatedWithUser) {
            //update synced user groups on user
            userInfo.setGroups(syncUserGroupInfoSet);

            //if the user is not transient
            if (!userInfo.isTransientUser()) {
                // change has been made, update it in the db
                log.debug("updating user: '{}' after ldap group sync , synced user groups: {}",
                        userInfo.getUsername(), userInfo.getGroups());
                // Transient users change in memory only.
                userGroupService.updateUser(userInfo, false);
            }
        }
    }

    /**
     * Check if the synced user groups set contains fewer groups than the user's previous groups
     *
     * @param userGroupInfoSet     group set that belongs to the user
     * @param syncUserGroupInfoSet sync group set of the user
     * @return true if a change occurred to the synced user groups
     */
    private boolean isUserGroupsHasBeenChanged(Set<UserGroupInfo> userGroupInfoSet, Set<UserGroupInfo> syncUserGroupInfoSet) {
        // The synced set is always a subset of the user's set, so a smaller size means at least
        // one group was removed.
        return syncUserGroupInfoSet.size() < userGroupInfoSet.size();
    }

    /**
     * compare user group info and ldap groups that belongs to the user
     *
     * @param ldapGroups    - ldap groups
     * @param userGroupInfo user group info
     * @return true if the group is not an ldap group or is one of the given ldap groups
     */
    private boolean isUserGroupValid(Set<LdapGroup> ldapGroups, UserGroupInfo userGroupInfo) {
        // A group outside the "ldap" realm is valid whatever LDAP returns.
        return ("ldap".equals(userGroupInfo.getRealm())
                && ldapGroups.contains(new LdapGroup(userGroupInfo.getGroupName(), "", "")))
                || !"ldap".equals(userGroupInfo.getRealm());
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
