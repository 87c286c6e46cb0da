/*
 * Moves LDAP group data between the directory and the application's group store. refreshLdapGroups
 * first checks that LDAP is enabled, then asks the injected LdapGroupProvider for either one
 * user's groups or every group, and wraps each result as an LdapUserGroup.
 * importLdapGroupsToArtifactory takes such entries back and turns each into group info with realm
 * "ldap" and encoded realm attributes. It then updates or creates each group through
 * UserGroupService. The class holds only injected services and keeps no state between calls.
 */
package org.talleto.addon.ldap;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.ldap.provider.LdapGroupProvider;
import org.talleto.addon.ldapgroup.LdapUserGroup;
import org.talleto.addon.ldapgroup.LdapUserGroupAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.UserGroupService;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.MutableGroupInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class LdapGroupAddonImpl implements LdapUserGroupAddon {
    private static final Logger log = LoggerFactory.getLogger(LdapGroupAddonImpl.class);

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Autowired
    private LdapGroupProvider ldapGroupProvider;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public int importLdapGroupsToArtifactory(List ldapGroups, LdapGroupPopulatorStrategies strategy) {
        int importedGroups = 0;
        MutableGroupInfo groupInfo;

        for (Object ldapGroup : ldapGroups) {
            LdapUserGroup groupToImport;
            if (ldapGroup instanceof LdapUserGroup) {
                groupToImport = (LdapUserGroup) ldapGroup;
                // The counter is raised before the service call, so an exception from create or
                // update propagates out with the count lost.
                importedGroups++;
                // This LdapGroup is built only to supply the name and DN to
                // generateRealmAttributes.
                LdapGroup group = new LdapGroup(groupToImport.getGroupName(),
                        groupToImport.getDescription(),
                        groupToImport.getGroupDn());
                groupInfo = InfoFactoryHolder.get().createGroup();
                groupInfo.setGroupName(groupToImport.getGroupName());
                groupInfo.setDescription(groupToImport.getDescription());
                // Imported groups are never marked as default for new users, so new users do not
                // join them automatically.
                groupInfo.setNewUserDefault(false);
                groupInfo.setRealm("ldap");
                groupInfo.setRealmAttributes(generateRealmAttributes(group, strategy));

                // The status is compared with equals on the returned value, so each entry must
                // carry a non-null status. Any status other than REQUIRES_UPDATE creates a new
                // group.
                if (groupToImport.getRequiredUpdate().equals(LdapUserGroup.Status.REQUIRES_UPDATE)) {
                    log.debug("Updating group {}", groupInfo);
                    userGroupService.updateGroup(groupInfo);
                } else {
                    log.debug("Adding group {} into Artifactory", groupInfo);
                    userGroupService.createGroup(groupInfo);
                }
            }
        }
        return importedGroups;
    }

    @Override
    public String[] retrieveUserLdapGroups(String userName, LdapGroupSetting ldapGroupSetting) {
        // A fresh BasicStatusHolder is passed, so any warnings or errors the provider records are
        // not returned to the caller; only the group names come back.
        return ldapGroupProvider.retrieveUserLdapGroups(userName, ldapGroupSetting, new BasicStatusHolder())
                .stream().map(LdapGroup::getGroupName).toArray(String[]::new);
    }

    private boolean isLdapEnabled() {
        return centralConfigService.getDescriptor().getSecurity().isLdapEnabled();
    }

    /**
     * Encodes three key=value pairs separated by ";". For example, group "devs" with DN
     * "cn=devs,ou=groups" gives "ldapGroupName=devs;groupsStrategy=X;groupDn=cn=devs,ou=groups",
     * where X is the strategy's toString.
     */
    private String generateRealmAttributes(LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        StringBuilder builder = new StringBuilder();
        builder.append("ldapGroupName").append("=").append(ldapGroup.getGroupName()).append(";");
        builder.append("groupsStrategy").append("=").append(strategy).append(";");
        builder.append("groupDn").append("=").append(ldapGroup.getGroupDn());
        return builder.toString();
    }

    @Override
    public Set<LdapUserGroup> refreshLdapGroups(String userName, LdapGroupSetting ldapGroupSetting, BasicStatusHolder statusHolder) {
        // When LDAP is disabled the provider is never queried: the error goes to statusHolder and
        // an empty mutable set is returned.
        if (!isLdapEnabled()) {
            statusHolder.error("No LDAP settings were configured", log);
            return Sets.newHashSet();
        }

        Set<LdapGroup> ldapGroups;
        // A null, empty or whitespace-only userName switches to fetching every group in the
        // directory.
        if (StringUtils.isNotBlank(userName)) {
            ldapGroups = ldapGroupProvider.retrieveUserLdapGroups(userName, ldapGroupSetting, statusHolder);
        } else {
            ldapGroups = ldapGroupProvider.retrieveAllLdapGroups(ldapGroupSetting, statusHolder);
        }

        Set<LdapUserGroup> ldapUserGroups = new HashSet<>();
        ldapGroups.forEach(ldapGroup ->
                ldapUserGroups.add(new LdapUserGroup(ldapGroup.getGroupName(), ldapGroup.getDescription(), ldapGroup.getGroupDn())));

        return ldapUserGroups;
    }
}
